// Stand-in for the terminal event module's ES event writer: stores terminal events in the in-memory event store, index es_terminal_event.
package com.ai.bss.terminal.event.service;

import com.ai.abc.exception.BaseException;
import com.ai.bss.es.esmanage.service.EsDocumentStore;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes terminal events to the event store. The stored document is the event's fastjson JSON
 * (resourceId, resourceName, imei, resourceSpecId, messageTopic, eventSpecName, detailInfo,
 * childTerminalUpload, eventPosition, eventId) with eventTime as epoch millis.
 */
@Service
public class TerminalEventESService {

    /** index of terminal events in the event store */
    public static final String INDEX_TERMINAL_EVENT = "es_terminal_event";

    private static final Logger log = LoggerFactory.getLogger(TerminalEventESService.class);

    @Autowired
    private EsDocumentStore esDocumentStore;

    @Autowired
    private TerminalMessageSpecService terminalMessageSpecService;

    /**
     * Stores the event and returns the same instance. Sets eventId (random) and eventTime (now)
     * when they are null, and eventSpecName from the message spec of the topic and product when
     * it is empty and such a spec exists.
     */
    public TerminalEvent saveTerminalEventES(TerminalEvent terminalEvent) {
        if (terminalEvent == null) {
            throw new BaseException("终端事件为空");
        }
        if (StringUtils.isEmpty(terminalEvent.getEventId())) {
            terminalEvent.setEventId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (terminalEvent.getEventTime() == null) {
            terminalEvent.setEventTime(new Date());
        }
        if (StringUtils.isEmpty(terminalEvent.getEventSpecName())) {
            terminalEvent.setEventSpecName(findEventSpecName(terminalEvent));
        }
        JSONObject doc = JSON.parseObject(JSON.toJSONString(terminalEvent));
        doc.put("eventTime", terminalEvent.getEventTime().getTime());
        esDocumentStore.save(INDEX_TERMINAL_EVENT, doc);
        return terminalEvent;
    }

    /**
     * Name of the message spec for the event's topic within its product, or null.
     */
    private String findEventSpecName(TerminalEvent terminalEvent) {
        String topic = terminalEvent.getMessageTopic();
        String specId = terminalEvent.getResourceSpecId();
        if (StringUtils.isEmpty(topic) || specId == null || !specId.trim().matches("\\d+")) {
            return null;
        }
        try {
            TerminalMessageSpec messageSpec = terminalMessageSpecService
                    .findByMessageTopicAndResoureSpecId(topic, Long.valueOf(specId.trim()));
            return messageSpec == null ? null : messageSpec.getSpecName();
        } catch (RuntimeException e) {
            log.warn("message spec look-up failed for topic {} and product {}: {}", topic, specId, e.getMessage());
            return null;
        }
    }
}
