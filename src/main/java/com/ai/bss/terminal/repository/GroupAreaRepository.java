package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.GroupArea;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * 区域 (res_group_area). count/findAll take Specifications (no other functional-interface overloads: callers
 * pass untyped lambdas).
 */
public interface GroupAreaRepository extends JpaRepository<GroupArea, Long>, JpaSpecificationExecutor<GroupArea> {

    List<GroupArea> findByGroupNameLike(String groupName);

    List<GroupArea> findByUpGroupId(Long upGroupId);
}
