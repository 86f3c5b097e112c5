// Stand-in for the terminal event module's event service: records terminal events (device reports, online/offline changes) in the event store.
package com.ai.bss.terminal.event.service;

import com.ai.bss.terminal.event.model.TerminalEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Records terminal events. There is no other sink here than the event store, so this writes
 * through TerminalEventESService (index es_terminal_event).
 */
@Service
public class TerminalEventService {

    @Autowired
    private TerminalEventESService terminalEventESService;

    /**
     * Stores the event; returns the same instance with eventId and eventTime set.
     */
    public TerminalEvent saveTerminalEvent(TerminalEvent terminalEvent) {
        return terminalEventESService.saveTerminalEventES(terminalEvent);
    }
}
