/*
 * Lists, creates, edits and deletes project records through ProjectInfoRepository, and switches
 * their online status. Listing builds a criteria Specification from optional status and name
 * filters and returns one page sorted by createDate descending. It writes the total count back
 * into the caller's PageInfo. Status is kept as a string code: creation sets the online code, and
 * two methods switch it between online and offline by id through a repository update.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.model.ProjectInfo;
import com.ai.bss.terminal.repository.ProjectInfoRepository;
import com.ai.bss.terminal.service.ProjectInfoService;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProjectInfoServiceImpl implements ProjectInfoService {
    private static final Logger log = LoggerFactory.getLogger(ProjectInfoServiceImpl.class);
    //项目上线状态
    private static final String UPLINE_STATUS = "1";
    //项目下线状态
    private static final String DOWNLINE_STATUS = "2";
    @Autowired
    ProjectInfoRepository projectInfoRepository;

    /**
     * 根据条件分页查询项目数据
     *
     * @param projectInfo
     * @param page
     * @return
     */
    @Override
    public List<ProjectInfo> queryProjectInfoList(ProjectInfo projectInfo, PageInfo page) {
        // page must be non-null here. Its number goes to PageRequest, which counts pages from
        // zero, and its size sets the rows per page.
        Specification<ProjectInfo> specification = getProjectInfoSpecification(projectInfo);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        //分页
        Pageable pageable = new PageRequest(page.getPageNumber(), page.getPageSize(), sort);
        Page<ProjectInfo> projectInfoPage = projectInfoRepository.findAll(specification, pageable);
        page.setTotalNumber(projectInfoPage.getTotalElements());
        return projectInfoPage.getContent();
    }

    /**
     * 拼接查询条件
     *
     * @param projectInfo
     * @return
     */
    private Specification<ProjectInfo> getProjectInfoSpecification(ProjectInfo projectInfo) {
        // Status is an exact match and the name is a trimmed contains match, combined with AND.
        // For example, status "2" with name " hub " filters projectStatus = '2' AND projectName
        // LIKE '%hub%'. A null filter object or empty fields add nothing, so the AND over an empty
        // array matches every project.
        return new Specification<ProjectInfo>() {

            @Override
            public Predicate toPredicate(Root<ProjectInfo> root, CriteriaQuery<?> criteriaQuery,
                                         CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<>();
                if (projectInfo != null) {
                    if (!StringUtils.isEmpty(projectInfo.getProjectStatus())) {
                        list.add(criteriaBuilder.equal(root.get("projectStatus"), projectInfo.getProjectStatus()));
                    }
                    if (!StringUtils.isEmpty(projectInfo.getProjectName())) {
                        list.add(criteriaBuilder.like(root.get("projectName"),
                                "%" + projectInfo.getProjectName().trim() + "%"));
                    }
                }
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
    }

    /**
     * 创建项目
     *
     * @param projectInfo
     * @return
     */
    @Override
    @Transactional
    public ProjectInfo createProjectInfo(ProjectInfo projectInfo) {
        // Any status supplied by the caller is overwritten, so every new project starts with the
        // online code.
        projectInfo.setProjectStatus(UPLINE_STATUS);
        return projectInfoRepository.save(projectInfo);
    }

    /**
     * 根据主键修改项目数据
     *
     * @param projectInfo
     * @return
     */
    @Override
    @Transactional
    public int modifyProjectInfo(ProjectInfo projectInfo) {
        // Only the id, name, introduction and remarks are handed to the repository update; status
        // and other fields are not passed. The repository's int result is returned as is.
        return projectInfoRepository.updateProjectInfoById(projectInfo.getProjectId(), projectInfo.getProjectName(),
                projectInfo.getProjectIntroduction(), projectInfo.getRemarks());
    }

    /**
     * 根据主键删除项目数据
     *
     * @param projectId
     */
    @Override
    @Transactional
    public void deleteProjectInfo(Long projectId) {
        projectInfoRepository.deleteById(projectId);
    }

    /**
     * 根据主键上线项目
     *
     * @param projectId
     * @return
     */
    @Override
    @Transactional
    public int uplineProject(Long projectId) {
        // Writes the online code for the given id and returns the repository's int result.
        // uplineProject and downlineProject differ only in the code they pass.
        return projectInfoRepository.updateProjectStatusById(projectId, UPLINE_STATUS);
    }

    /**
     * 根据主键下线项目
     *
     * @param projectId
     * @return
     */
    @Override
    @Transactional
    public int downlineProject(Long projectId) {
        // Writes the offline code; calling it on a project that is already offline writes the same
        // value again.
        return projectInfoRepository.updateProjectStatusById(projectId, DOWNLINE_STATUS);
    }
}
