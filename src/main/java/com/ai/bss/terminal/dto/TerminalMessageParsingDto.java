/*
 * Lookup key for a product's message parsing metadata.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 查询产品消息解析元数据的参数：产品ID，及可选的消息主题
 */
@Data
public class TerminalMessageParsingDto {

    private Long specId;

    private String messageTopic;
}
