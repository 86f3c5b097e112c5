package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Parent/child relations of terminals (res_terminal_rela). RESOURCE_ID is the parent,
 * REL_RESOURCE_ID the child.
 */
public interface TerminalRelationRepository
        extends JpaRepository<TerminalRelation, Long>, JpaSpecificationExecutor<TerminalRelation> {

    /**
     * Relations whose parent is the given terminal, i.e. its children.
     */
    List<TerminalRelation> findByResourceId(String resourceId);

    /**
     * Relations whose child is the given terminal, i.e. its parents.
     */
    List<TerminalRelation> findByRelResourceId(String relResourceId);

    List<TerminalRelation> findByResourceIdAndRelResourceId(String resourceId, String relResourceId);

    /**
     * Number of children of the given parent.
     */
    Long countByResourceId(String resourceId);

    /**
     * Deletes every relation whose parent is the given terminal. Runs in its own transaction when
     * the caller has none.
     */
    @Modifying
    @Transactional
    void deleteByResourceId(String resourceId);

    /**
     * Deletes every relation in which one of the given terminals is the parent or the child.
     */
    @Modifying
    @Transactional
    @Query("delete from TerminalRelation r where r.resourceId in :ids or r.relResourceId in :ids")
    int deleteByResourceIdOrRelResourceIdIn(@Param("ids") List<String> ids);
}
