/*
 * Serves the /dmp/group endpoints for plain groups and for the links between terminals and groups,
 * in the same shape as the area controller but backed by GroupService and
 * TerminalGroupRelaService. Every handler forwards its DTO to one service call and wraps the
 * outcome in ResponseResult. Failures in create, delete and tree are caught, logged and turned
 * into error results, while failures in update, detail, listing and the terminal-link calls
 * propagate out of the handler. The paged listings convert the client's one-based page number to a
 * zero-based PageInfo and take the total back from it after the query.
 */
package com.ai.bss.terminal.controller;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.dto.CreateTerminalGroupRelaDto;
import com.ai.bss.terminal.dto.GroupDto;
import com.ai.bss.terminal.dto.TerminalGroupRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupRespDto;
import com.ai.bss.terminal.model.Group;
import com.ai.bss.terminal.service.GroupService;
import com.ai.bss.terminal.service.TerminalGroupRelaService;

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
@RequestMapping(value="/dmp/group")
public class GroupController {
	/**
	 * Used only inside the catch blocks of createGroup, deleteGroup and queryGroupTree.
	 */
	private static final Logger log = LoggerFactory.getLogger(GroupController.class);
	
	/**
	 * Injected by Spring and handles every group-level operation in this class.
	 */
	@Autowired
	GroupService groupService;
	/**
	 * Injected by Spring and used only by the terminal-link handlers.
	 */
	@Autowired
	TerminalGroupRelaService terminalGroupRelaService;
	
	/**
	 * 创建分组
	 * @param groupDto
	 * @return
	 */
    @ResponseBody
    @RequestMapping(value = "/createGroup", method= RequestMethod.POST)
    public ResponseResult createGroup(@RequestBody GroupDto groupDto){
    	// The response carries just the generated group id. An exception yields an error whose
    	// text is the fixed prefix followed by the exception message.
    	try {
	    	Group group = groupService.createGroup(groupDto);
	    	return ResponseResult.sucess(group.getGroupId());
    	}catch (Exception e) {
			log.error("创建分组失败", e);
			return ResponseResult.error("创建分组失败" + e.getMessage());
		}
    }
    
    /**
     * 修改分组属性
     * @param groupDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/modifyGroup", method= RequestMethod.POST)
    public ResponseResult modifyGroup(@RequestBody GroupDto groupDto){
        // Exceptions from updateGroup are not caught here, and on success the whole updated Group
        // is sent back.
        Group group = groupService.updateGroup(groupDto);
    	return ResponseResult.sucess(group);
    }
    
    /**
     * 删除分组及子分组，删除分组下所有终端关联关系
     * @param groupDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/deleteGroup", method= RequestMethod.POST)
    public ResponseResult deleteGroup(@RequestBody GroupDto groupDto){
    	try{
    		// Only the group id in the body matters here. If the service throws, the bare
    		// exception message is returned as the error text.
    		groupService.deleteGroup(groupDto.getGroupId());
    		return ResponseResult.sucess();
    	}catch (Exception e) {
			log.error("删除分组失败", e);
			return ResponseResult.error(e.getMessage());
		}
    }
    
    /**
     * 根据id查询分组详情
     * @param groupId
     * @return: ResponseResult
     */
    @ResponseBody
    @RequestMapping(value = "/findGroupInfoById", method= RequestMethod.GET)
    public ResponseResult findGroupInfoById(@RequestParam Long groupId){
		// Spring requires the groupId query parameter, so a GET without it fails before the
		// service is called.
		GroupDto group = groupService.queryGroupInfoById(groupId);
		return ResponseResult.sucess(group);
    }
    
    /**
     * 根据条件查询该父分组下的子分组
     * @param requestParams
     * @return: ResponseResult
     */
    @ResponseBody
    @RequestMapping(value = "/findGroupsByUpGroupId", method= RequestMethod.POST)
    public ResponseResult findGroupsByUpGroupId(@RequestBody RequestParams<GroupDto> requestParams){
    	// Converts the one-based page from the client: pageNumber 1 becomes index 0 and pageNumber
    	// 5 becomes 4. Null gives index 0, and a null size gives 10.
    	int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
    	int pageSize = requestParams.getPageSize() == null ? 10 : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		// page.getTotalNumber() is read only after this call, so swapping the two lines would
		// report the count from a PageInfo the query has not used yet.
		List<Group> list = groupService.queryGroupByUpGroupId(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
    }  
    
    /**
     * 组织树，无限级父子节点
     * @param groupDto
     * @return: ResponseResult
     */
    @ResponseBody
    @RequestMapping(value = "/queryGroupTree", method= RequestMethod.POST)
    public ResponseResult queryGroupTree(@RequestBody GroupDto groupDto){
    	try {
	    	// Any failure becomes a fixed error message without exception detail, and the cause is
	    	// kept in the log.
	    	List<Group> list = groupService.queryGroupTree(groupDto);
	    	return ResponseResult.sucess(list);
    	} catch (Exception e) {
			log.error("查询分组树错误", e);
			return ResponseResult.error("查询分组树错误");
		}
    } 
    
    /**
     * 分组下新增终端
     * @param createTerminalGroupRelaDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/addTerminalGroupRela", method= RequestMethod.POST)
    public ResponseResult addTerminalGroupRela(@RequestBody CreateTerminalGroupRelaDto createTerminalGroupRelaDto){
    	// Exceptions propagate, and success returns an empty result.
    	terminalGroupRelaService.createTerminalGroupRelation(createTerminalGroupRelaDto);
    	return ResponseResult.sucess();
    }
    
    /**
     * 删除分组下新增的终端
     * @param terminalGroupRelaDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/deleteTerminalGroupRela", method= RequestMethod.POST)
    public ResponseResult deleteTerminalGroupRela(@RequestBody TerminalGroupRelaDto terminalGroupRelaDto){
    	// Passes only terminalGroupId from the body to the service and ignores the other fields.
    	terminalGroupRelaService.deleteTerminalGroupRelation(terminalGroupRelaDto.getTerminalGroupId());
    	return ResponseResult.sucess();
    }
    
    /**
     * 查询分组下的终端列表
     * @param requestParams
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalGroupRelations", method= RequestMethod.POST)
    public ResponseResult findTerminalGroupRelations(@RequestBody RequestParams<TerminalGroupRelaDto> requestParams){
    	// Paging works as in findGroupsByUpGroupId: a null number gives index 0, a null size gives
    	// 10, and the total is read from page after the query.
    	int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
    	int pageSize = requestParams.getPageSize() == null ? 10 : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		List<TerminalGroupRespDto> list = terminalGroupRelaService.queryTerminalGroupRelation(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
    }
    
}
