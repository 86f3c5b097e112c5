// Stand-in for the terminal event module's event position: the latitude/longitude a device reports with an event.
package com.ai.bss.terminal.event.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Position carried by a terminal event. Both values are text and may be null.
 */
@Data
@NoArgsConstructor
public class EventPosition {

    private String latitude;

    private String longitude;
}
