/*
 * Spring Data JPA repository for TerminalLabelRelation rows with Long ids, with specification
 * queries and a look-up by terminal.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalLabelRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * 设备与标签的关系 (res_terminal_label_rel).
 */
public interface TerminalLabelRelaRepository
        extends JpaRepository<TerminalLabelRelation, Long>, JpaSpecificationExecutor<TerminalLabelRelation> {

    /**
     * Derived query that returns an empty list, not null, when the terminal has no relations.
     */
    List<TerminalLabelRelation> findByTerminalId(String terminalId);
}
