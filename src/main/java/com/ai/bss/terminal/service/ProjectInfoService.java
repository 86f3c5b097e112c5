package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.model.ProjectInfo;

import java.util.List;

/**
 * @description: 终端工程服务
 */
public interface ProjectInfoService {
    /**
     * 分页查询终端工程列表
     */
    List<ProjectInfo> queryProjectInfoList(ProjectInfo projectInfo, PageInfo pageInfo);

    /**
     * 创建工程
     */
    ProjectInfo createProjectInfo(ProjectInfo projectInfo);

    /**
     * 修改工程
     */
    int modifyProjectInfo(ProjectInfo projectInfo);

    /**
     * 删除工程
     */
    void deleteProjectInfo(Long projectId);

    /**
     * 工程上线
     */
    int uplineProject(Long projectId);

    /**
     * 工程下线
     */
    int downlineProject(Long projectId);
}
