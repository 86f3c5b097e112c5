package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Group;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * 分组 (res_group). count/findAll take Specifications (no other functional-interface overloads: callers
 * pass untyped lambdas).
 */
public interface GroupRepository extends JpaRepository<Group, Long>, JpaSpecificationExecutor<Group> {

    List<Group> findByGroupNameLike(String groupName);

    List<Group> findByUpGroupId(Long upGroupId);
}
