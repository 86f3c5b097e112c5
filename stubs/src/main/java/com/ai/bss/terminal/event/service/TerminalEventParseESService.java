// Stand-in for the terminal event module's parsed-data writer and reader: data points in the in-memory event store, index es_terminal_event_parse.
package com.ai.bss.terminal.event.service;

import com.ai.abc.exception.BaseException;
import com.ai.bss.es.esmanage.service.EsDocumentStore;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores data points (with their parsed values as top-level fields) and finds them again.
 * Stored documents keep the data point's field names (resourceId, resourceName, resourceSpecId,
 * specName, messageTopic, eventSpecId, eventSpecName, eventTypeName, messageTypeId,
 * dataPointValue, terminalEventId, dataPointId, eventTimeStr, ...) with eventTime as epoch millis.
 */
@Service
public class TerminalEventParseESService {

    /** index of parsed data points in the event store */
    public static final String INDEX_TERMINAL_EVENT_PARSE = "es_terminal_event_parse";

    @Autowired
    private EsDocumentStore esDocumentStore;

    /**
     * Stores a data point already turned into JSON (e.g. with parsed values added). Returns the
     * stored document.
     */
    public JSONObject saveTerminalEventDataParseForES(JSONObject eventData) {
        if (eventData == null) {
            throw new BaseException("事件数据为空");
        }
        return store(JSON.parseObject(JSON.toJSONString(eventData)));
    }

    /**
     * Stores a data point. Returns the stored document.
     */
    public JSONObject saveTerminalEventDataParseForES(TerminalDataPoint terminalDataPoint) {
        if (terminalDataPoint == null) {
            throw new BaseException("事件数据为空");
        }
        return store(JSON.parseObject(JSON.toJSONString(terminalDataPoint)));
    }

    /**
     * Stored data points matching the fuzzy (contains, ignoring case) and batch (value in list)
     * filters with eventTime in [startMs, endMs] (each bound only when given), newest first.
     * Never null; callers page the list themselves.
     */
    public List<JSONObject> findTerminalEventDataParse(Map<String, String> fuzzyMap, Map<String, List> batchMap,
                                                       Long startMs, Long endMs) {
        return esDocumentStore.search(INDEX_TERMINAL_EVENT_PARSE, fuzzyMap, batchMap, "eventTime", startMs, endMs,
                "eventTime");
    }

    /**
     * Normalises eventTime to epoch millis (now when missing), fills eventTimeStr and dataPointId
     * when missing, then stores the document.
     */
    private JSONObject store(JSONObject doc) {
        Long eventTime = EsDocumentStore.toEpochMillis(doc.get("eventTime"));
        if (eventTime == null) {
            eventTime = System.currentTimeMillis();
        }
        doc.put("eventTime", eventTime);
        if (StringUtils.isEmpty(doc.getString("eventTimeStr"))) {
            doc.put("eventTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(new Date(eventTime)));
        }
        if (StringUtils.isEmpty(doc.getString("dataPointId"))) {
            String terminalEventId = doc.getString("terminalEventId");
            doc.put("dataPointId", StringUtils.isEmpty(terminalEventId)
                    ? UUID.randomUUID().toString().replace("-", "") : terminalEventId);
        }
        esDocumentStore.save(INDEX_TERMINAL_EVENT_PARSE, doc);
        return doc;
    }
}
