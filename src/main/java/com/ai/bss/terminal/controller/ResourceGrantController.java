/*
 * Exposes POST endpoints under /dmp/grant for resource grants: listing a resource's grants,
 * creating and deleting grants, transferring a resource to another operator, and listing users and
 * terminals. Each endpoint checks its JSON body and then delegates to ResourceGrantService. The
 * paged endpoints turn the request's 1-based page number and optional size into a PageInfo. They
 * hand that same object to the service and read the total back from it afterwards. The create,
 * delete and transfer endpoints catch any exception, log it and return an error result instead of
 * letting it propagate.
 */
package com.ai.bss.terminal.controller;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.dto.ResourceGrantDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.UserOrgDto;
import com.ai.bss.terminal.model.ResourceGrant;
import com.ai.bss.terminal.service.ResourceGrantService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/dmp/grant")
public class ResourceGrantController {

    /**
     * Records the stack traces of failures caught in the create, delete and transfer endpoints.
     */
    private static final Logger log = LoggerFactory.getLogger(ResourceGrantController.class);

    /**
     * Page size used whenever the request leaves pageSize null.
     */
    private static final int DEFAULT_PAGE_SIZE = 10;

    /**
     * Field-injected by Spring; every endpoint delegates its work to this service.
     */
    @Autowired
    ResourceGrantService resourceGrantService;

    @ResponseBody
    @RequestMapping(value = "/findResourceGrant", method = RequestMethod.POST)
    public ResponseResult findResourceGrant(@RequestBody RequestParams<ResourceGrantDto> requestParams){
        // StringUtils.isEmpty rejects null and "" but not whitespace, so a missing resource id
        // returns an error before any paging or service work.
        if(StringUtils.isEmpty(requestParams.getBusinessParams().getResourceId())){
            return  ResponseResult.error("分享设备不能为空");
        }
        // Clients send 1-based page numbers, which are converted to a 0-based index: page 3
        // becomes 2, and a missing number means the first page (0).
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        // This one PageInfo carries the requested window into the service and is also where the
        // response reads the total count.
        PageInfo page = new PageInfo(pageNumber, pageSize);
        List<ResourceGrant> list = resourceGrantService.queryResourceGrantList(requestParams.getBusinessParams(),page);
        // The total is read only after the query has run on the page object, so whatever count the
        // service recorded there is what the client receives.
        return ResponseResult.sucess(page.getTotalNumber(),list);
    }

    @ResponseBody
    @RequestMapping(value = "/createResourceGrant", method = RequestMethod.POST)
    public ResponseResult createResourceGrant(@RequestBody ResourceGrantDto grantDto){
        // A grant needs a resource and, next, at least one operator id; a null or empty id list is
        // rejected before the service is called.
        if(StringUtils.isEmpty(grantDto.getResourceId())){
            return  ResponseResult.error("分享设备不能为空");
        }
        if(CollectionUtils.isEmpty(grantDto.getGrantOpIdList())){
            return  ResponseResult.error("分享人员不能为空");
        }
        try {
            // The count returned by the service is the success payload.
            int num = resourceGrantService.createResourceGrant(grantDto);
            return ResponseResult.sucess(num);
        }catch (Exception e){
            log.error("设备分享失败",e);
            return ResponseResult.error("设备分享失败"+e.getMessage());
        }
    }

    @ResponseBody
    @RequestMapping(value = "/deleteResourceGrant", method = RequestMethod.POST)
    public ResponseResult deleteResourceGrant(@RequestBody List<Long> grantIdList){
        // A null or empty id list is rejected, so the service is never asked to delete nothing.
        if(CollectionUtils.isEmpty(grantIdList)){
            return  ResponseResult.error("分享ID不能为空");
        }
        try {
            int num = resourceGrantService.deleteResourceGrant(grantIdList);
            return ResponseResult.sucess(num);
        }catch (Exception e){
            log.error("删除设备分享失败",e);
            // Unlike createResourceGrant, the error result carries only the exception message,
            // with no prefix.
            return ResponseResult.error(e.getMessage());
        }
    }

    @ResponseBody
    @RequestMapping(value = "/findUserList", method = RequestMethod.POST)
    public ResponseResult findUserList(@RequestBody RequestParams<UserOrgDto> requestParams){
        // This endpoint has no required fields; paging follows the same 1-based to 0-based rule.
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        List<UserOrgDto> list = resourceGrantService.findUserList(requestParams.getBusinessParams(),page);
        return ResponseResult.sucess(page.getTotalNumber(),list);
    }

    @ResponseBody
    @RequestMapping(value = "/transferResource", method = RequestMethod.POST)
    public ResponseResult transferResource(@RequestBody ResourceGrantDto grantDto){
        if(StringUtils.isEmpty(grantDto.getResourceId())){
            return  ResponseResult.error("转移设备不能为空");
        }
        // Transfer takes a single target operator id from getGrantOpId, not the list that
        // createResourceGrant uses.
        if(StringUtils.isEmpty(grantDto.getGrantOpId())){
            return  ResponseResult.error("转移人员不能为空");
        }
        try {
            // Only the resource id and target operator id reach the service; other DTO fields are
            // ignored here.
            int num = resourceGrantService.transferResource(grantDto.getResourceId(),grantDto.getGrantOpId());
            return ResponseResult.sucess(num);
        }catch (Exception e){
            log.error("转移设备失败",e);
            return ResponseResult.error(e.getMessage());
        }
    }

    @ResponseBody
    @RequestMapping(value = "/findOwnTerminal", method = RequestMethod.POST)
    public ResponseResult findOwnTerminal(@RequestBody RequestParams<TerminalDto> requestParams) {

        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        List<TerminalDto> terminalList = resourceGrantService.findOwnTerminalList(requestParams.getBusinessParams(), page);
        return ResponseResult.sucess(page.getTotalNumber(), terminalList);
    }

    @ResponseBody
    @RequestMapping(value = "/findAllTerminal", method = RequestMethod.POST)
    public ResponseResult findAllTerminal(@RequestBody RequestParams<TerminalDto> requestParams) {
        int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
        int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
        PageInfo page = new PageInfo(pageNumber, pageSize);
        // Differs from findOwnTerminal only in the service method called, which returns all
        // terminals together with their grants.
        List<TerminalDto> terminalList = resourceGrantService.findAllTerminalAndGrantList(requestParams.getBusinessParams(), page);
        return ResponseResult.sucess(page.getTotalNumber(), terminalList);
    }
}
