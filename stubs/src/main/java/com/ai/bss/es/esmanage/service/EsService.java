// Stand-in for the platform's Elasticsearch query service: fuzzy/batch/time-range queries with paging over the in-memory EsDocumentStore.
package com.ai.bss.es.esmanage.service;

import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Queries one index (the connection name, e.g. "es_terminal_event") of the shared event store.
 */
@Service
public class EsService {

    private static final Logger log = LoggerFactory.getLogger(EsService.class);

    @Autowired
    private EsDocumentStore esDocumentStore;

    /**
     * Finds the documents matching the fuzzy (contains, ignoring case), batch (value in list) and
     * time-range filters, sorted descending by sortField, and returns the page [from, from + size)
     * as ResponseResult.sucess(total, page). The result is always a non-null List of JSONObject;
     * total counts all matches, not only the page.
     *
     * @param timeInfo field name plus start/end as epoch-millis text (or "yyyy-MM-dd HH:mm:ss"); may be null
     */
    public ResponseResult findEsEntityListByFuzzy(String connectionName, Map<String, String> fuzzyMap,
                                                  Map<String, List> batchMap, TimeInfo timeInfo, int from, int size,
                                                  String sortField) {
        String timeField = null;
        Long startMs = null;
        Long endMs = null;
        if (timeInfo != null) {
            timeField = timeInfo.getFieldName();
            startMs = parseTime(timeInfo.getStartTime());
            endMs = parseTime(timeInfo.getEndTime());
        }
        List<JSONObject> matches = esDocumentStore.search(connectionName, fuzzyMap, batchMap, timeField, startMs,
                endMs, sortField);
        int total = matches.size();
        int start = Math.max(from, 0);
        List<JSONObject> page = new ArrayList<>();
        if (size > 0 && start < total) {
            int end = (int) Math.min((long) start + size, total);
            page.addAll(matches.subList(start, end));
        }
        log.debug("es query on {}: {} matches, returning {} from {}", connectionName, total, page.size(), start);
        return ResponseResult.sucess((long) total, page);
    }

    private static Long parseTime(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        Long millis = EsDocumentStore.toEpochMillis(text);
        if (millis == null) {
            throw new IllegalArgumentException("unreadable time bound: " + text);
        }
        return millis;
    }
}
