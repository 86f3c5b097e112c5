package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.CreateTerminalGroupAreaRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupAreaRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupAreaRespDto;

import java.util.List;

/**
 * @description: 终端分区管理服务
 */
public interface TerminalGroupAreaRelaService {
    /**
     * 创建终端分区关系
     */
    void createTerminalGroupAreaRelation(CreateTerminalGroupAreaRelaDto createTerminalGroupAreaRelaDto);

    /**
     * 删除终端分区关系
     */
    boolean deleteTerminalGroupAreaRelation(Long terminalGroupId);

    /**
     * 查询终端所在区域信息
     */
    List<TerminalGroupAreaRespDto> queryTerminalGroupAreaRelation(TerminalGroupAreaRelaDto terminalGroupAreaRelaDto, PageInfo pageInfo);
}
