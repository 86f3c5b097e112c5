/*
 * Accepts terminal event uploads and serves paged event queries under /dmp/terminalEvent. The two
 * save endpoints hand the request body to TerminalEventUploadService, one bound to a TerminalEvent
 * and one as raw text. The two query endpoints build paging from RequestParams and return the
 * service's ResponseResult unchanged. They number pages differently: findTerminalEventParseForPage
 * builds a 0-based PageInfo, while queryTerminalEvent passes the 1-based number straight to the
 * service.
 */
package com.ai.bss.terminal.controller;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.service.TerminalEventUploadService;
import com.ai.bss.terminal.service.TerminalLiaoningEventService;
import com.ai.bss.terminal.service.TerminalUpEventService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminalEvent")
public class TerminalUpEventController {
    /**
     * Page size used by both queries when the request omits one.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;
    @Autowired
    TerminalEventUploadService terminalEventUploadService;

    @Autowired
    TerminalUpEventService terminalUpEventService;

    @Autowired
    TerminalLiaoningEventService terminalLiaoningEventService;

    @ResponseBody
    @RequestMapping(value = "/saveTerminalEvent", method = RequestMethod.POST)
    public TerminalEvent saveTerminalEvent(@RequestBody TerminalEvent terminalEvent) {
        // Returns the service's TerminalEvent as the body, not wrapped in a ResponseResult like
        // the other endpoints.
        return terminalEventUploadService.saveTerminalEvent(terminalEvent);
    }

    @ResponseBody
    @RequestMapping(value = "/saveTerminalEventData", method = RequestMethod.POST)
    public ResponseResult saveTerminalEventData(@RequestBody String terminalEventStr) {
        // The body arrives as an unparsed string and goes to the service as is; success is
        // returned unless the service throws.
        terminalEventUploadService.saveTerminalEventData(terminalEventStr);
        return ResponseResult.sucess();
    }

    @ResponseBody
    @RequestMapping(value = "/findTerminalEventParseForPage", method = RequestMethod.POST)
    public ResponseResult findTerminalEventParseForPage(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        TerminalEventDto terminalEventDto = requestParams.getBusinessParams();
        // Converts the client's 1-based page to PageInfo's 0-based index, so 2 becomes 1; a
        // missing page means index 0.
        int pageNumber = requestParams.getPageNumber() == null ? 0
                : requestParams.getPageNumber().intValue() - 1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams
                .getPageSize().intValue();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        return terminalUpEventService.findTerminalEventParseForPage(terminalEventDto, page);
    }

    @ResponseBody
    @RequestMapping(value = "/queryTerminalEvent", method = RequestMethod.POST)
    public ResponseResult queryTerminalEvent(@RequestBody RequestParams<TerminalEventDto> requestParams) {
        // Stays 1-based, so a missing page becomes 1 rather than 0 as in the query above.
        int pageNumber = requestParams.getPageNumber() == null ? 1
                : requestParams.getPageNumber().intValue();
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams
                .getPageSize().intValue();
        // The service answers the query's total with the page's rows.
        return terminalLiaoningEventService.findTerminalEventData(requestParams.getBusinessParams(), pageNumber, pageSize);
    }
}
