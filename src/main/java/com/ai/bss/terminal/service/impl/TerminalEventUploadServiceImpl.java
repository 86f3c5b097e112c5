/*
 * Accepts terminal events, checks that the reporting device exists, and copies its product spec
 * id, name and IMEI onto the event. The event is then handed to TerminalEventService, or to
 * TerminalEventESService on the ES path. saveTerminalEventData takes a raw JSON string and routes
 * each parsed event through saveTerminalEvent, so the same existence check applies there. An
 * unknown resource id raises BaseException with code "21101".
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.business.spec.service.BusinessSpecRelationService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.service.TerminalEventESService;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalEventUploadService;
import com.ai.bss.terminal.service.TerminalRelationService;
import com.ai.bss.terminal.service.TerminalService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalEventUploadServiceImpl implements TerminalEventUploadService {

    private static final Logger log = LoggerFactory.getLogger(TerminalEventUploadServiceImpl.class);

    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;
    @Autowired
    TerminalEventService terminalEventService;

    @Autowired
    TerminalEventESService terminalEventESService;
 
    @Autowired
    TerminalService terminalService;
    @Autowired
    TerminalRelationService terminalRelationService;
    @Autowired
    ResourceSpecService resourceSpecService;
    @Autowired
    BusinessSpecRelationService businessSpecRelationService;

    /**
     * Events saved here are marked as not uploaded by a child terminal, and the method returns
     * whatever the event service returns.
     */
    @Override
    public TerminalEvent saveTerminalEvent(TerminalEvent terminalEvent) {

        log.debug(" TerminalEventUploadServiceImpl================================ saveTerminalEvent: \n " + JSONObject.toJSONString(terminalEvent));
        //校验设备是否存在
        Terminal terminal = terminalService.findTerminalSimpleByResoureId(terminalEvent.getResourceId());
        if (terminal == null) {
            throw new BaseException("21101", "设备不存在！");
        }
        terminalEvent.setResourceSpecId( String.valueOf(terminal.getSpecId()));
        terminalEvent.setResourceName(terminal.getResourceName());
        terminalEvent.setImei(terminal.getImei());
        String detailInfo = terminalEvent.getDetailInfo();

        //非子设备上报事件
        terminalEvent.setChildTerminalUpload(false);
        return terminalEventService.saveTerminalEvent(terminalEvent);
    }
 

    @Override
    public void saveTerminalEventData(String terminalEventStr) {
        JSONArray termianlEventArr = null;
        JSONObject termianlEventObj = null;
        boolean isArr = true;
        boolean isObj = true;
        try {
            List<TerminalEvent> terminalEventList = JSONArray.parseArray(terminalEventStr, TerminalEvent.class);
            for (TerminalEvent terminalEvent : terminalEventList) {
                saveTerminalEvent(terminalEvent);
            }
        } catch (Exception e) {
            isArr = false;
        }

        // This attempt runs whatever the outcome of the array attempt.
        try {
            TerminalEvent terminalEvent = JSONObject.parseObject(terminalEventStr, TerminalEvent.class);
            saveTerminalEvent(terminalEvent);
        } catch (Exception e) {
            isObj = false;
        }
    }
 

    /**
     * Performs the same existence check and enrichment as saveTerminalEvent but leaves the
     * child-upload flag untouched, then stores the event through the ES service.
     */
    @Override
    public TerminalEvent saveTerminalEventES(TerminalEvent terminalEvent) {
        //校验设备是否存在
        Terminal terminal = terminalService.findTerminalSimpleByResoureId(terminalEvent.getResourceId());
        if (terminal == null) {
            throw new BaseException("21101", "设备不存在！");
        }
        terminalEvent.setResourceSpecId( String.valueOf(terminal.getSpecId()));
        terminalEvent.setResourceName(terminal.getResourceName());
        terminalEvent.setImei(terminal.getImei());

        return terminalEventESService.saveTerminalEventES(terminalEvent) ;
    }
}
