package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.GroupDto;
import com.ai.bss.terminal.model.Group;

import java.util.List;

/**
 *业务分区服务
 */
public interface GroupService {
    /**
     * 创建分区
     */
    Group createGroup(GroupDto groupDto);
    /**
     * 修改分区
     */
    Group updateGroup(GroupDto groupDto);
    /**
     * 删除分区
     */
    void deleteGroup(Long groupId);
    /**
     * 查询业务分区
     */
    GroupDto queryGroupInfoById(Long groupId);

    /**
     * 分页查询业务分区
     */
    List<Group> queryGroupByUpGroupId(GroupDto groupDto, PageInfo pageInfo);

    /**
     *查询业务分区树
     */
    List<Group> queryGroupTree(GroupDto groupDto);

    /**
     * 查询分区下终端id
     */
    List<Long> queryTerminalIdInGroup(Long groupId);
}
