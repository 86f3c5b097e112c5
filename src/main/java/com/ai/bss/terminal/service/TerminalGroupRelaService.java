package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.CreateTerminalGroupRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupRespDto;

import java.util.List;

/**
 * @description: 终端分组管理服务
 */
public interface TerminalGroupRelaService {
    /**
     * 创建终端分组关系
     */
    void createTerminalGroupRelation(CreateTerminalGroupRelaDto createTerminalGroupRelaDto);

    /**
     * 删除终端分组关系
     */
    boolean deleteTerminalGroupRelation(Long terminalGroupId);

    /**
     * 查询分组下的终端
     */
    List<TerminalGroupRespDto> queryTerminalGroupRelation(TerminalGroupRelaDto terminalGroupRelaDto, PageInfo page);
}
