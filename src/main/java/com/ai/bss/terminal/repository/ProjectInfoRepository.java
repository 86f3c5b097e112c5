/*
 * Spring Data JPA repository for ProjectInfo rows with Long ids, plus two bulk JPQL updates keyed
 * by projectId that return how many rows changed.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.ProjectInfo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * 项目信息 (res_project_info).
 */
public interface ProjectInfoRepository
        extends JpaRepository<ProjectInfo, Long>, JpaSpecificationExecutor<ProjectInfo> {

    /**
     * Writes name, introduction and remarks together, so a null argument stores NULL. Returns 0
     * for an unknown id. As a bulk update it bypasses the persistence context, so ProjectInfo
     * entities already loaded keep their old values.
     */
    @Modifying
    @Transactional
    @Query("update ProjectInfo p set p.projectName = :projectName, p.projectIntroduction = :projectIntroduction,"
            + " p.remarks = :remarks where p.projectId = :projectId")
    int updateProjectInfoById(@Param("projectId") Long projectId, @Param("projectName") String projectName,
            @Param("projectIntroduction") String projectIntroduction, @Param("remarks") String remarks);

    /**
     * Changes only projectStatus and returns 0 when no project has that id.
     */
    @Modifying
    @Transactional
    @Query("update ProjectInfo p set p.projectStatus = :projectStatus where p.projectId = :projectId")
    int updateProjectStatusById(@Param("projectId") Long projectId, @Param("projectStatus") String projectStatus);
}
