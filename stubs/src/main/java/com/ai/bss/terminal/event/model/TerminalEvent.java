// Stand-in for the terminal event module's event: what a device (or the platform for it) reports, as stored in the event store.
package com.ai.bss.terminal.event.model;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A terminal event. Read from JSON by Jackson and fastjson. eventId and eventTime are set by the
 * event services when they store the event and are left null by the callers; eventSpecName is
 * filled from the message spec of (messageTopic, resourceSpecId) when one exists.
 */
@Data
@NoArgsConstructor
public class TerminalEvent {

    private String eventId;

    private Date eventTime;

    private String resourceId;

    private String resourceName;

    private String imei;

    private String resourceSpecId;

    private String messageTopic;

    private String eventSpecName;

    private String detailInfo;

    /** true when a gateway reported the event for one of its child devices */
    private boolean childTerminalUpload;

    private EventPosition eventPosition;
}
