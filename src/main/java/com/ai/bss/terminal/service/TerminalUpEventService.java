package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.TerminalEventDto;

/**
 * 终端上报事件查询服务
 */
public interface TerminalUpEventService {

    /**
     * 分页查询已解析的上报数据点（page从0开始），按事件时间倒序；
     * 返回 ResponseResult.sucess(总数, 当前页数据)
     */
    ResponseResult findTerminalEventParseForPage(TerminalEventDto terminalEventDto, PageInfo page);
}
