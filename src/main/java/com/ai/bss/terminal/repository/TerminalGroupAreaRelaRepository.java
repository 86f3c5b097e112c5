package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalGroupAreaRelation;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * 设备与区域的关系 (res_terminal_group_area_rel).
 */
public interface TerminalGroupAreaRelaRepository extends JpaRepository<TerminalGroupAreaRelation, Long>, JpaSpecificationExecutor<TerminalGroupAreaRelation> {
}
