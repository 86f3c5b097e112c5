/*
 * Exposes HTTP endpoints under /dmp/terminal to query, export and delete product (resource spec)
 * records, and to look up message-parsing metadata, each handing the work to
 * TerminalProductService or TerminalProductExportService. Most handlers catch the service's
 * BaseException and return its message as an error ResponseResult, so clients get a response body
 * instead of a server error. The paged query builds a PageInfo, passes it to the service, and only
 * afterwards reads the total from it. Deletion writes an operation log entry through LogInfoUtil
 * whether it succeeds or fails.
 */
package com.ai.bss.terminal.controller;

import com.ai.abc.exception.BaseException;
import com.ai.abc.metadata.model.AiMetaData;
import com.ai.bss.infrastructure.annotations.EnableExportException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.log.constant.LogInfoState;
import com.ai.bss.log.utils.LogInfoUtil;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.terminal.dto.TerminalMessageParsingDto;
import com.ai.bss.terminal.service.TerminalProductExportService;
import com.ai.bss.terminal.service.TerminalProductService;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/terminal")
public class TerminalProductController {

    /**
     * Used by the export handler to record failures with their stack trace.
     */
    private static final Logger log = LoggerFactory.getLogger(TerminalProductController.class);

    @Autowired
    TerminalProductService terminalProductService;
    @Autowired
    TerminalProductExportService terminalProductExportService;
    /**
     * Writes the operation log entries for product deletion.
     */
    @Autowired
    private LogInfoUtil logInfoUtil;

    /**
     * 查询产品信息
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalProductList", method = RequestMethod.POST)
    public ResponseResult findResourceSpecBySpecIdOrName(@RequestBody RequestParams<ResourceSpecDto> requestParams) {
        // Clients send 1-based page numbers while PageInfo is 0-based, so a request for page 3
        // becomes index 2; a missing number means the first page, index 0.
        int pageNumber = requestParams.getPageNumber() == null ? 0
                : requestParams.getPageNumber().intValue() - 1;
        // A missing page size falls back to 10 rows.
        int pageSize = requestParams.getPageSize() == null ? 10 : requestParams
                .getPageSize().intValue();
        // The same PageInfo object goes to the service, and the total sent back is read from it
        // after the call, so the read must stay after the query.
        PageInfo page = new PageInfo(pageNumber, pageSize);
        ResourceSpecDto resourceSpecDto = requestParams.getBusinessParams();
        List<ResourceSpecDto> resourceSpecDtos;
        try {
            resourceSpecDtos = terminalProductService
                    .findResourceSpecBySpecIdOrName(resourceSpecDto, page);
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        // The response carries the total from the PageInfo together with the rows of the current
        // page.
        return ResponseResult.sucess(page.getTotalNumber(), resourceSpecDtos);
    }

    /**
     * 查询所有产品信息
     */
    @ResponseBody
    @RequestMapping(value = "/findResourceSpecAll", method = RequestMethod.GET)
    public ResponseResult findResourceSpecAll() {
        List<ResourceSpecDto> resourceSpecDtos;
        try {
            // Calls the same service method as the paged query, but with a null filter and a null
            // PageInfo, and the response carries only the list, with no total.
            resourceSpecDtos = terminalProductService
                    .findResourceSpecBySpecIdOrName(null, null);
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(resourceSpecDtos);
    }

    /**
     * 导出产品信息
     */
    @EnableExportException
    @ResponseBody
    @RequestMapping(value = "/exportTerminalProductList", method = RequestMethod.GET)
    public ResponseResult exportTerminalProductList(@RequestParam(required = false) String specName, HttpServletResponse response) {
        try {
            // The export writes to the servlet response directly; specName is optional and is
            // passed on as null when the request omits it.
            terminalProductExportService.exportTerminalProductList(specName, response);
        } catch (Exception ex) {
            // Any exception is caught here, not only BaseException, so export failures are logged
            // and come back as an error result.
            log.error("exportCardAllInfo error: ", ex);
            return ResponseResult.error(ex.getMessage());
        }
        return ResponseResult.sucess();
    }

    /**
     * 查询单个产品信息
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalProduct", method = RequestMethod.POST)
    public ResponseResult findTerminalProduct(@RequestBody ResourceSpecDto resourceSpecDto) {
        // The empty DTO is replaced on success; on failure the method returns before it is used.
        ResourceSpecDto productDto = new ResourceSpecDto();
        try {
            // Only specId is read from the request body.
            productDto = terminalProductService.findResourceSpec(resourceSpecDto.getSpecId());
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(productDto);
    }

    /**
     * 查询产品信息，不分页
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalProductListNotPage", method = RequestMethod.POST)
    public ResponseResult findTerminalProductListNotPage(@RequestBody ResourceSpecDto resourceSpecDto) {
        List<ResourceSpecDto> resourceSpecDtoList = new ArrayList<>();
        try {
            // Only specName is read from the body; the result is the full list with no paging.
            resourceSpecDtoList = terminalProductService.findResourceSpecAllNotPage(resourceSpecDto.getSpecName());
        } catch (BaseException e) {
            return ResponseResult.error(e.getMessage());
        }
        return ResponseResult.sucess(resourceSpecDtoList);
    }

    /**
     * 删除产品
     */
    @ResponseBody
    @PostMapping(value = "/deleteResourceSpec")
    public ResponseResult deleteResourceSpec(@RequestBody ResourceSpecDto resourceSpecDto) {
        try {
            terminalProductService.deleteResourceSpec(resourceSpecDto);
        } catch (BaseException e) {
            // A failed delete is still logged, with ERROR state and the request DTO, before the
            // error is returned.
            logInfoUtil.insertLog(LogInfoState.ERROR, "产品删除", resourceSpecDto);
            return ResponseResult.error(e.getMessage());
        }
        // Reached only when the service returned without throwing, so this entry is logged with
        // NORMAL state.
        logInfoUtil.insertLog(LogInfoState.NORMAL, "产品删除", resourceSpecDto);

        return ResponseResult.sucess();
    }

    @ResponseBody
    @PostMapping(value = "/findTerminalMessageParsing")
    public ResponseResult findTerminalMessageParsing(@RequestBody TerminalMessageParsingDto terminalMessageParsingDto) {
        // No exception is caught here, so failures from the service reach the framework's own
        // error handling.
        AiMetaData aiMetaData = terminalProductService.findTerminalMessageParsing(terminalMessageParsingDto);
        return ResponseResult.sucess(aiMetaData);
    }
}
