/*
 * Turns a TerminalEventDto into the fuzzy, list and time-range filters that
 * TerminalEventParseESService.findTerminalEventDataParse accepts, then pages the returned list in
 * memory. Text filters are trimmed and blank ones dropped. Time texts are parsed strictly to epoch
 * millis, and the end is stretched to the last millisecond of its second. The service returns
 * every match, so total is the full match count and a page is a slice of that list.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.service.TerminalUpEventService;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Pages over the parsed data points stored by TerminalEventParseESService, newest first.
 */
@Service
public class TerminalUpEventServiceImpl implements TerminalUpEventService {

    private static final Logger log = LoggerFactory.getLogger(TerminalUpEventServiceImpl.class);

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final int DEFAULT_PAGE_SIZE = 10;

    @Autowired
    TerminalEventParseESService terminalEventParseESService;

    /**
     * Filters: eventTime within [startTime, endTime] ("yyyy-MM-dd HH:mm:ss", the end second
     * included, each bound only when given); resourceIdInArr on resourceId and resourceSpecIdInArr
     * on resourceSpecId (value in list); resourceName, resourceSpecName (field specName) and
     * eventSpecName as contains filters. page is 0-based; without it all rows are returned. The
     * total is also written into the page.
     */
    @Override
    public ResponseResult findTerminalEventParseForPage(TerminalEventDto terminalEventDto, PageInfo page) {
        Map<String, String> fuzzyMap = new HashMap<String, String>();
        Map<String, List> batchMap = new HashMap<String, List>();
        Long startMs = null;
        Long endMs = null;
        if (terminalEventDto != null) {
            putIfNotEmpty(fuzzyMap, "resourceName", terminalEventDto.getResourceName());
            putIfNotEmpty(fuzzyMap, "specName", terminalEventDto.getResourceSpecName());
            putIfNotEmpty(fuzzyMap, "eventSpecName", terminalEventDto.getEventSpecName());
            if (terminalEventDto.getResourceIdInArr() != null && !terminalEventDto.getResourceIdInArr().isEmpty()) {
                // The id lists are copied into new ArrayLists before being handed to the search
                // service.
                batchMap.put("resourceId", new ArrayList<String>(terminalEventDto.getResourceIdInArr()));
            }
            if (terminalEventDto.getResourceSpecIdInArr() != null
                    && !terminalEventDto.getResourceSpecIdInArr().isEmpty()) {
                batchMap.put("resourceSpecId", new ArrayList<String>(terminalEventDto.getResourceSpecIdInArr()));
            }
            startMs = parseTime(terminalEventDto.getStartTime(), "startTime");
            endMs = parseTime(terminalEventDto.getEndTime(), "endTime");
            // Example: an end of 12:00:05 becomes 12:00:05.999, so events stored with milliseconds
            // inside that second still match.
            if (endMs != null) {
                // the whole end second counts: stored times carry milliseconds
                endMs = endMs + 999L;
            }
            // The check runs after the end is extended, so a start and end in the same second are
            // accepted.
            if (startMs != null && endMs != null && startMs > endMs) {
                throw new BaseException("10013", "开始时间不能晚于结束时间！");
            }
        }

        List<JSONObject> matches = terminalEventParseESService
                .findTerminalEventDataParse(fuzzyMap, batchMap, startMs, endMs);
        // A null result from the search service is treated as no matches, so total becomes 0.
        if (matches == null) {
            matches = new ArrayList<JSONObject>();
        }
        int total = matches.size();
        List<JSONObject> pageRows;
        if (page == null) {
            pageRows = matches;
        } else {
            // Example: page 2 with size 10 gives from = 20. With 25 matches it returns indexes 20
            // to 24; with 20 matches it returns an empty page. from is a long so that a large page
            // number times the size cannot overflow int.
            int pageSize = page.getPageSize() > 0 ? page.getPageSize() : DEFAULT_PAGE_SIZE;
            int pageNumber = Math.max(page.getPageNumber(), 0);
            long from = (long) pageNumber * pageSize;
            if (from >= total) {
                pageRows = new ArrayList<JSONObject>();
            } else {
                int to = (int) Math.min(from + pageSize, (long) total);
                // The subList view is copied so the page does not stay tied to the full match
                // list.
                pageRows = new ArrayList<JSONObject>(matches.subList((int) from, to));
            }
            page.setTotalNumber((long) total);
        }
        log.debug("findTerminalEventParseForPage total={}, rows={}", total, pageRows.size());
        return ResponseResult.sucess((long) total, pageRows);
    }

    private static void putIfNotEmpty(Map<String, String> map, String key, String value) {
        // The isEmpty check comes before trim so a null value never reaches trim; values made only
        // of whitespace are dropped.
        if (!StringUtils.isEmpty(value) && !value.trim().isEmpty()) {
            map.put(key, value.trim());
        }
    }

    /**
     * Epoch millis of a "yyyy-MM-dd HH:mm:ss" text; null when empty; BaseException when malformed.
     */
    private static Long parseTime(String text, String name) {
        if (StringUtils.isEmpty(text) || text.trim().isEmpty()) {
            return null;
        }
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over, and the JVM default time zone applies.
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
        format.setLenient(false);
        try {
            return format.parse(text.trim()).getTime();
        } catch (ParseException e) {
            // The message names the offending field, so the caller can tell a bad startTime from a
            // bad endTime.
            throw new BaseException("10013", name + "格式应为" + DATE_TIME_PATTERN);
        }
    }
}
