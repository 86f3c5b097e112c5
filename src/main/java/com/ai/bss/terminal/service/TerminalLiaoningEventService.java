package com.ai.bss.terminal.service;

import com.ai.bss.terminal.event.model.TerminalEventDto;

import java.util.List;

public interface TerminalLiaoningEventService {
    /**
     * Returns a raw List; queryTerminalEvent passes a 1-based page number.
     */
    List findTerminalEventData(TerminalEventDto terminalEventDto,int pageNumber,int pageSize);
}
