/*
 * Declares storing terminal events, either from a TerminalEvent object or from the raw request
 * text that TerminalUpEventController passes through.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.event.model.TerminalEvent;

public interface TerminalEventUploadService {
    TerminalEvent saveTerminalEvent(TerminalEvent terminalEvent);
    void saveTerminalEventData(String terminalEventStr);
    TerminalEvent saveTerminalEventES(TerminalEvent terminalEvent);
}
