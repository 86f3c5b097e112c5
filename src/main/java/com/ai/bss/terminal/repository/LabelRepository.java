/*
 * Label data access: CRUD, Specification queries and two derived finders, by name pattern and by
 * ID set.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Label;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

/**
 * 标签 (res_label).
 */
public interface LabelRepository extends JpaRepository<Label, Long>, JpaSpecificationExecutor<Label> {

    /**
     * Like uses the pattern as given, so callers must add any % wildcards.
     */
    List<Label> findByLabelNameLike(String labelName);

    List<Label> findByLabelIdIn(long[] labelIds);
}
