/*
 * Exposes POST endpoints under /dmp/terminalApp that count terminals and their on/off states, list
 * terminal products (paged, or unpaged by spec name), list terminals, and add a terminal. Each
 * endpoint delegates to TerminalAppService. Paged endpoints convert the 1-based page number into a
 * PageInfo, pass it to the service and read its total afterwards. addTerminal maps each kind of
 * failure to an error result and writes an operation-log entry through LogInfoUtil for every
 * outcome, success or failure.
 */
package com.ai.bss.terminal.controller;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.log.constant.LogInfoState;
import com.ai.bss.log.utils.LogInfoUtil;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.CountDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalStateDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalAppService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminalApp")
public class TerminalAppController {

    /**
     * Holds stack traces for unexpected addTerminal failures; business exceptions are not logged
     * here.
     */
    private static final Logger log = LoggerFactory.getLogger(TerminalAppController.class);

    /**
     * Page size used whenever the request leaves pageSize null.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    @Autowired
    private TerminalAppService terminalAppService;
    /**
     * Writes operation-log entries made of a state, an operation label and the terminal payload;
     * only addTerminal uses it.
     */
    @Autowired
    private LogInfoUtil logInfoUtil;

    @ResponseBody
    @RequestMapping(value = "/countTerminalNumber", method = RequestMethod.POST)
    public ResponseResult countTerminalNumber(@RequestBody TerminalDto terminalDto){
        // The body is passed to the service unchanged, without validation.
        List<CountDto> countDtoList = terminalAppService.countTerminalNumber(terminalDto);
        return ResponseResult.sucess(countDtoList);
    }

    @ResponseBody
    @RequestMapping(value = "/findPageTerminalProductList", method = RequestMethod.POST)
    public ResponseResult findPageTerminalProductList(@RequestBody RequestParams<ResourceSpecDto> requestParams){
        // Page 1 from the client becomes index 0; a missing number also gives 0, and a missing
        // size gives 10.
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        List<ResourceSpecDto> resourceSpecDtoList = terminalAppService.findPageTerminalProductList(requestParams.getBusinessParams(), page);
        return ResponseResult.sucess(page.getTotalNumber(), resourceSpecDtoList);
    }

    @ResponseBody
    @RequestMapping(value = "/findTerminalProductListNotPage", method = RequestMethod.POST)
    public ResponseResult findTerminalProductListNotPage(@RequestBody ResourceSpecDto resourceSpecDto){
        List<ResourceSpecDto> resourceSpecDtoList = new ArrayList<>();
        try {
            // Only the spec name from the body is used. A BaseException becomes an error result
            // with its message, and other exceptions propagate.
            resourceSpecDtoList = terminalAppService.findTerminalProductListNotPage( resourceSpecDto.getSpecName());
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(resourceSpecDtoList);
    }

    @ResponseBody
    @RequestMapping(value = "/countTerminalOnOffStatus", method = RequestMethod.POST)
    public ResponseResult countTerminalOnOffStatus(@RequestBody TerminalDto terminalDto){
        List<TerminalStateDto> terminalStateDtoList = terminalAppService.countTerminalOnOffStatus(terminalDto);
        return ResponseResult.sucess(terminalStateDtoList);
    }

    @ResponseBody
    @RequestMapping(value = "/findPageTerminalList", method = RequestMethod.POST)
    public ResponseResult findPageTerminalList(@RequestBody RequestParams<TerminalDto> requestParams) {
        // Same paging conversion as above; the total comes from the PageInfo after the query.
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        List<TerminalDto> terminalList = terminalAppService.findPageTerminalList(requestParams.getBusinessParams(), page);
        return ResponseResult.sucess(page.getTotalNumber(), terminalList);
    }

    @ResponseBody
    @RequestMapping(value = "/addTerminal", method = RequestMethod.POST)
    public ResponseResult addTerminal(@RequestBody(required = false) Terminal terminal) {
        try {
            terminalAppService.addTerminal(terminal);
        } catch (BaseException e) { // 处理业务异常
            logInfoUtil.insertLog(LogInfoState.ERROR, "录入设备信息", terminal);
            return ResponseResult.error(e.getMessage());
        } catch (DataIntegrityViolationException d) {
            // Duplicates are recognised by searching the exception message for the unique-index
            // names. A clash on the terminal id, MSISDN, ICCID or IMSI index all return the same
            // DUPLICATE_MSISDN message.
            if (d.getMessage().contains("IDX_TERM_ID") || d.getMessage().contains("IDX_TERMINAL_MSISDN") || d.getMessage().contains("IDX_TERMINAL_ICCID") || d.getMessage().contains("IDX_TERMINAL_IMSI")) {
                logInfoUtil.insertLog(LogInfoState.ERROR, "录入设备信息", terminal);
                return ResponseResult.error(TerminalConsts.DUPLICATE_MSISDN);
            }
            // Other integrity violations are logged with their stack trace and answered with the
            // generic error result.
            log.error("录入设备信息失败", d);
            logInfoUtil.insertLog(LogInfoState.ERROR, "录入设备信息", terminal);
            return ResponseResult.error();
        } catch (Exception e) { // 处理所有异常
            log.error("录入设备信息失败", e);
            logInfoUtil.insertLog(LogInfoState.ERROR, "录入设备信息", terminal);
            return ResponseResult.error();
        }
        // Reached only when no exception was caught, so each path through the method calls
        // insertLog exactly once.
        logInfoUtil.insertLog(LogInfoState.NORMAL, "录入设备信息", terminal);
        return ResponseResult.sucess();
    }

}
