package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.TerminalEventDto;

public interface TerminalLiaoningEventService {
    /**
     * Returns ResponseResult.sucess(total of the query, rows of the page); queryTerminalEvent passes
     * a 1-based page number.
     */
    ResponseResult findTerminalEventData(TerminalEventDto terminalEventDto,int pageNumber,int pageSize);
}
