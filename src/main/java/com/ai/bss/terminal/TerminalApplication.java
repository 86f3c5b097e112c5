package com.ai.bss.terminal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Start of the terminal management service: scans the module and the platform parts it uses under com.ai.
 */
@SpringBootApplication(scanBasePackages = "com.ai")
@EntityScan(basePackages = "com.ai")
@EnableJpaRepositories(basePackages = "com.ai")
@EnableAsync
public class TerminalApplication {

    public static void main(String[] args) {
        SpringApplication.run(TerminalApplication.class, args);
    }
}
