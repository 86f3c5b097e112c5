// Stand-in for the terminal event module's data point: one data message reported by a device, enriched and stored for parsing.
package com.ai.bss.terminal.event.model;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data point reported by a device. dataPointValue is JSON text holding a "data" object;
 * parseParamMap holds values parsed out of it, keyed by property code.
 */
@Data
@NoArgsConstructor
public class TerminalDataPoint {

    private Timestamp eventTime;

    /** eventTime as "yyyy-MM-dd HH:mm:ss SSS" */
    private String eventTimeStr;

    private String terminalEventId;

    private String dataPointId;

    private String resourceId;

    private String resourceName;

    private String messageTopic;

    private String eventSpecName;

    private String eventSpecId;

    private String resourceSpecId;

    private String specName;

    private String eventTypeName;

    private String messageTypeId;

    private String dataPointValue;

    private Map<String, Double> parseParamMap;

    /**
     * This data point as fastjson JSON text (eventTime as epoch millis).
     */
    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
