/*
 * Spring Data JPA repository for TerminalPosition rows with Long ids.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalPosition;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Device positions (res_position).
 */
public interface TerminalPositionRepository extends JpaRepository<TerminalPosition, Long> {

    /**
     * Derived single-row look-up that returns null when no position matches.
     */
    TerminalPosition findByPositionId(Long positionId);
}
