// Stand-in for the platform's Elasticsearch cluster: one in-memory, thread-safe document store shared by the ES stand-ins.
package com.ai.bss.es.esmanage.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds documents per index name as fastjson JSONObjects. Documents are copied on the way in and
 * on the way out, so callers never change what is stored.
 */
@Component
public class EsDocumentStore {

    private static final Logger log = LoggerFactory.getLogger(EsDocumentStore.class);

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, List<JSONObject>> indices = new ConcurrentHashMap<>();

    /**
     * Appends a copy of the document to the index; the index is created on first use.
     */
    public void save(String index, JSONObject doc) {
        if (index == null || doc == null) {
            throw new IllegalArgumentException("index and doc must not be null");
        }
        JSONObject copy = copyOf(doc);
        List<JSONObject> docs = indices.computeIfAbsent(index, k -> new ArrayList<>());
        synchronized (docs) {
            docs.add(copy);
        }
        log.debug("stored document in index {}: {}", index, copy);
    }

    /**
     * Returns copies of the documents of the index that match every filter:
     * fuzzyMap (field text contains the value, ignoring case; null/empty values are skipped),
     * batchMap (field text is one of the listed values; null/empty lists are skipped) and
     * the time range [startMs, endMs] on timeField (each bound only when given).
     * Sorted descending by sortField when given (missing values last), else newest first.
     * Never null.
     */
    public List<JSONObject> search(String index, Map<String, String> fuzzyMap, Map<String, List> batchMap,
                                   String timeField, Long startMs, Long endMs, String sortField) {
        List<JSONObject> docs = index == null ? null : indices.get(index);
        if (docs == null) {
            return new ArrayList<>();
        }
        List<JSONObject> snapshot;
        synchronized (docs) {
            snapshot = new ArrayList<>(docs);
        }
        // newest first: later insertions come first, and stay first on sort ties (stable sort)
        Collections.reverse(snapshot);

        boolean timeFiltered = timeField != null && !timeField.isEmpty() && (startMs != null || endMs != null);
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject doc : snapshot) {
            if (!matchesFuzzy(doc, fuzzyMap) || !matchesBatch(doc, batchMap)) {
                continue;
            }
            if (timeFiltered) {
                Long time = toEpochMillis(doc.get(timeField));
                if (time == null || (startMs != null && time < startMs) || (endMs != null && time > endMs)) {
                    continue;
                }
            }
            matches.add(doc);
        }

        if (sortField != null && !sortField.isEmpty()) {
            matches.sort(new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return compareDescending(a.get(sortField), b.get(sortField));
                }
            });
        }

        List<JSONObject> result = new ArrayList<>(matches.size());
        for (JSONObject doc : matches) {
            result.add(copyOf(doc));
        }
        return result;
    }

    private static boolean matchesFuzzy(JSONObject doc, Map<String, String> fuzzyMap) {
        if (fuzzyMap == null) {
            return true;
        }
        for (Map.Entry<String, String> entry : fuzzyMap.entrySet()) {
            String wanted = entry.getValue();
            if (wanted == null || wanted.isEmpty()) {
                continue;
            }
            String text = textOf(doc.get(entry.getKey()));
            if (text == null || !text.toLowerCase().contains(wanted.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesBatch(JSONObject doc, Map<String, List> batchMap) {
        if (batchMap == null) {
            return true;
        }
        for (Map.Entry<String, List> entry : batchMap.entrySet()) {
            List values = entry.getValue();
            if (values == null || values.isEmpty()) {
                continue;
            }
            String text = textOf(doc.get(entry.getKey()));
            if (text == null) {
                return false;
            }
            boolean found = false;
            for (Object value : values) {
                if (value != null && text.equals(String.valueOf(value))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static String textOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return JSON.toJSONString(value);
    }

    /**
     * Epoch millis of a stored time value: a number, a Date, numeric text or
     * "yyyy-MM-dd HH:mm:ss" text (anything after the seconds is ignored). Null when unreadable.
     */
    public static Long toEpochMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("-?\\d+")) {
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (text.length() < DATE_TIME_PATTERN.length()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
            format.setLenient(false);
            return format.parse(text.substring(0, DATE_TIME_PATTERN.length())).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Descending order: numbers (and Dates) by value, everything else by text; nulls last.
     */
    private static int compareDescending(Object a, Object b) {
        if (a == null && b == null) {
            return 0;
        }
        if (a == null) {
            return 1;
        }
        if (b == null) {
            return -1;
        }
        if ((a instanceof Number || a instanceof Date) && (b instanceof Number || b instanceof Date)) {
            return Double.compare(toDouble(b), toDouble(a));
        }
        return textOf(b).compareTo(textOf(a));
    }

    private static double toDouble(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : ((Date) value).getTime();
    }

    private static JSONObject copyOf(JSONObject doc) {
        return JSON.parseObject(JSON.toJSONString(doc));
    }
}
