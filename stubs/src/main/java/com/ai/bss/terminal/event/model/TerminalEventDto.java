// Stand-in for the terminal event module's event query: filters for the event searches.
package com.ai.bss.terminal.event.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Query parameters for terminal events. startTime and endTime are "yyyy-MM-dd HH:mm:ss"; the
 * name fields are fuzzy filters; the id lists are filled by the services, not by clients.
 */
@Data
@NoArgsConstructor
public class TerminalEventDto {

    private String startTime;

    private String endTime;

    private String resourceSpecName;

    private String resourceName;

    private String userName;

    private String eventSpecName;

    private String detailInfo;

    private List<String> resourceIdInArr;

    private List<String> resourceSpecIdInArr;
}
