package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalGroupRelation;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * 设备与分组的关系 (res_terminal_group_rel).
 */
public interface TerminalGroupRelaRepository extends JpaRepository<TerminalGroupRelation, Long>, JpaSpecificationExecutor<TerminalGroupRelation> {
}
