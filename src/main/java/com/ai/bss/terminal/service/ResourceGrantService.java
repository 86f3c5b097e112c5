package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.ResourceGrantDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.UserOrgDto;
import com.ai.bss.terminal.model.ResourceGrant;

import java.util.List;

/**
 *终端资源授权服务
 */
public interface ResourceGrantService {
    /**
     * 查询授权用户列表
     */
    List<ResourceGrant> queryResourceGrantList(ResourceGrantDto resourceGrantDto, PageInfo pageInfo);

    /**
     * 创建资源授权关系
     */
    int createResourceGrant(ResourceGrantDto resourceGrantDto);

    /**
     * 删除终端资源授权关系
     */
    int deleteResourceGrant(List<Long> resourceGrantIds);

    /**查询用户列表*/
    List<UserOrgDto> findUserList(UserOrgDto userOrgDto, PageInfo pageInfo);

    /**
     * 资源转移
     * @param resourceId  转移的设备
     * @param targetId  目标用户
     */
    int transferResource(String resourceId, String targetId);

    /**
     *根据组织账号查询终端列表
     */
    List<TerminalDto> findOwnTerminalList(TerminalDto terminalDto, PageInfo pageInfo);

    /**
     * 查询终端及我的资源列表
     */
    List<TerminalDto> findAllTerminalAndGrantList(TerminalDto terminalDto, PageInfo pageInfo);
}
