package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.GroupAreaDto;
import com.ai.bss.terminal.model.GroupArea;

import java.util.List;

/**
 *业务分区服务
 */
public interface GroupAreaService {
    /**
     * 创建分区
     */
    GroupArea createGroupArea(GroupAreaDto groupAreaDto);
    /**
     * 修改分区
     */
    GroupArea updateGroupArea(GroupAreaDto groupAreaDto);
    /**
     * 删除分区
     */
    void deleteGroupArea(Long groupAreaId);
    /**
     * 查询业务分区
     */
    GroupAreaDto queryGroupAreaInfoById(Long groupAreaId);

    /**
     * 分页查询业务分区
     */
    List<GroupArea> queryGroupAreaByUpGroupId(GroupAreaDto groupAreaDto,PageInfo pageInfo);

    /**
     *查询业务分区树
     */
    List<GroupArea> queryGroupAreaTree(GroupAreaDto groupAreaDto);

    /**
     * 查询分区下终端id
     */
    List<Long> queryTerminalIdInGroupArea(Long groupAreaId);
}
