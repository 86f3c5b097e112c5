/*
 * Exposes HTTP endpoints under /dmp/area for area groups and for the links between terminals and
 * those groups. Each handler passes its request to GroupAreaService or
 * TerminalGroupAreaRelaService and wraps the result in a ResponseResult. The create, delete and
 * tree handlers catch any exception, log it and return an error result, while the other handlers
 * let service exceptions propagate. The two paged queries turn the client's one-based page number
 * into a zero-based PageInfo and pass it to the service. They then read the total count back from
 * that same PageInfo, so the response carries both the count and the page of rows.
 */
package com.ai.bss.terminal.controller;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.dto.CreateTerminalGroupAreaRelaDto;
import com.ai.bss.terminal.dto.GroupAreaDto;
import com.ai.bss.terminal.dto.TerminalGroupAreaRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupAreaRespDto;
import com.ai.bss.terminal.model.GroupArea;
import com.ai.bss.terminal.service.GroupAreaService;
import com.ai.bss.terminal.service.TerminalGroupAreaRelaService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/dmp/area")
public class GroupAreaController {
	/**
	 * Written to only by the three handlers that catch exceptions: create, delete and tree.
	 */
	private static final Logger log = LoggerFactory.getLogger(GroupAreaController.class);
	
	/**
	 * Injected by Spring. It serves group create, update, delete, detail, child listing and tree
	 * building.
	 */
	@Autowired
	GroupAreaService groupAreaService;
	/**
	 * Injected by Spring and used only by the three terminal-link handlers at the end of the
	 * class.
	 */
	@Autowired
	TerminalGroupAreaRelaService terminalGroupAreaRelaService;
	
	/**
	 * 创建区域分组
	 * @param groupDto
	 * @return
	 */
    @ResponseBody
    @RequestMapping(value = "/createGroupArea", method= RequestMethod.POST)
    public ResponseResult createGroupArea(@RequestBody GroupAreaDto groupDto){
    	// Only the new group's id goes back to the client, not the entity. On failure the
    	// exception message is appended to a fixed prefix.
    	try {
	    	GroupArea group = groupAreaService.createGroupArea(groupDto);
	    	return ResponseResult.sucess(group.getGroupId());
    	}catch (Exception e) {
			log.error("创建区域管理失败", e);
			return ResponseResult.error("创建区域管理失败" + e.getMessage());
		}
    }
    
    /**
     * 修改分组属性
     * @param groupDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/modifyGroupArea", method= RequestMethod.POST)
    public ResponseResult modifyGroupArea(@RequestBody GroupAreaDto groupDto){
        // Nothing here catches exceptions, so a failure in updateGroupArea leaves the handler
        // instead of becoming an error ResponseResult. On success the updated entity is returned
        // whole.
        GroupArea group = groupAreaService.updateGroupArea(groupDto);
    	return ResponseResult.sucess(group);
    }
    
    /**
     * 删除分组及子分组，删除分组下所有终端关联关系
     * @param groupDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/deleteGroupArea", method= RequestMethod.POST)
    public ResponseResult deleteGroupArea(@RequestBody GroupAreaDto groupDto){
    	try{
    		// Only groupId is read from the body, and the rest of the DTO is ignored. The error
    		// result carries the bare exception message with no prefix.
    		groupAreaService.deleteGroupArea(groupDto.getGroupId());
    		return ResponseResult.sucess();
    	}catch (Exception e) {
			log.error("删除区域管理失败", e);
			return ResponseResult.error(e.getMessage());
		}
    }
    
    /**
     * 根据id查询分组详情
     * @param groupId
     * @return: ResponseResult
     */
    @ResponseBody
    @RequestMapping(value = "/findGroupInfoByIdArea", method= RequestMethod.GET)
    public ResponseResult findGroupInfoByIdArea(@RequestParam Long groupId){
		// groupId is a required query parameter, so Spring rejects a GET without it before this
		// line runs.
		GroupAreaDto group = groupAreaService.queryGroupAreaInfoById(groupId);
		return ResponseResult.sucess(group);
    }
    
    /**
     * 根据条件查询该父分组下的子分组
     * @param requestParams
     * @return: ResponseResult
     */
    @ResponseBody
    @RequestMapping(value = "/findGroupsByUpGroupIdArea", method= RequestMethod.POST)
    public ResponseResult findGroupsByUpGroupIdArea(@RequestBody RequestParams<GroupAreaDto> requestParams){
    	// Client pages are one-based, so pageNumber 3 becomes index 2 and a missing number becomes
    	// index 0. A missing size falls back to 10.
    	int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
    	int pageSize = requestParams.getPageSize() == null ? 10 : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		// The count in the response is read from page after this call, so the query has to run
		// before the return builds its result.
		List<GroupArea> list = groupAreaService.queryGroupAreaByUpGroupId(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
    }  
    
    /**
     * 组织树，无限级父子节点
     * @param groupDto
     * @return: ResponseResult
     */
    @ResponseBody
    @RequestMapping(value = "/queryGroupTreeArea", method= RequestMethod.POST)
    public ResponseResult queryGroupTreeArea(@RequestBody GroupAreaDto groupDto){
    	try {
	    	// On failure the client gets a fixed message with no exception detail, and the cause
	    	// is written only to the log.
	    	List<GroupArea> list = groupAreaService.queryGroupAreaTree(groupDto);
	    	return ResponseResult.sucess(list);
    	} catch (Exception e) {
			log.error("查询区域管理树错误", e);
			return ResponseResult.error("查询区域管理树错误");
		}
    } 
    
    /**
     * 分组下新增终端
     * @param createTerminalGroupAreaRelaDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/addTerminalGroupRelaArea", method= RequestMethod.POST)
    public ResponseResult addTerminalGroupRelaArea(@RequestBody CreateTerminalGroupAreaRelaDto createTerminalGroupAreaRelaDto){
    	// Exceptions from the service propagate, and success returns no data.
    	terminalGroupAreaRelaService.createTerminalGroupAreaRelation(createTerminalGroupAreaRelaDto);
    	return ResponseResult.sucess();
    }
    
    /**
     * 删除分组下在新增的终端
     * @param terminalGroupRelaDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/deleteTerminalGroupRelaArea", method= RequestMethod.POST)
    public ResponseResult deleteTerminalGroupRelaArea(@RequestBody TerminalGroupAreaRelaDto terminalGroupRelaDto){
    	// Only terminalGroupId is read from the body and passed on. No other field of the DTO is
    	// used.
    	terminalGroupAreaRelaService.deleteTerminalGroupAreaRelation(terminalGroupRelaDto.getTerminalGroupId());
    	return ResponseResult.sucess();
    }
    
    /**
     * 查询区域下的终端列表
     * @param requestParams
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalGroupRelationsArea", method= RequestMethod.POST)
    public ResponseResult findTerminalGroupRelationsArea(@RequestBody RequestParams<TerminalGroupAreaRelaDto> requestParams){
    	// Same paging conversion as the child-group query: page 1 maps to index 0, and the
    	// defaults are index 0 and size 10. The total again comes from page after the query has
    	// run.
    	int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
    	int pageSize = requestParams.getPageSize() == null ? 10 : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		List<TerminalGroupAreaRespDto> list = terminalGroupAreaRelaService.queryTerminalGroupAreaRelation(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
    }
    
}
