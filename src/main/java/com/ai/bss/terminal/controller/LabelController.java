/*
 * Provides the /dmp/label endpoints for terminal labels and for the links between terminals and
 * labels, using LabelService and TerminalLabelRelaService. Create and delete catch, log and
 * convert exceptions into error results, and the other handlers let exceptions propagate. One list
 * query pages with a PageInfo built from the client's one-based page number and returns the count
 * read back from it. A second list query calls the same service method with no PageInfo and
 * returns only the list.
 */
package com.ai.bss.terminal.controller;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.LabelDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.model.Label;
import com.ai.bss.terminal.service.LabelService;
import com.ai.bss.terminal.service.TerminalLabelRelaService;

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
@RequestMapping(value="/dmp/label")
public class LabelController {

	/**
	 * Written to only by createLabel and deleteLabel.
	 */
	private static final Logger log = LoggerFactory.getLogger(LabelController.class);
	
	/**
	 * Injected by Spring for label create, update, delete, detail and both list queries.
	 */
	@Autowired
	LabelService labelService;
	/**
	 * Injected by Spring and used only by the three terminal-label link handlers.
	 */
	@Autowired
	TerminalLabelRelaService terminalLabelRelaService;
	
	/**
	 * 创建终端标签
	 * @param labelDto
	 * @return
	 */
    @ResponseBody
    @RequestMapping(value = "/createLabel", method= RequestMethod.POST)
    public ResponseResult createLabel(@RequestBody LabelDto labelDto){
    	// Only the new label id is returned. On failure the error text is the fixed prefix plus
    	// the exception message.
    	try {
	    	Label label = labelService.createLabel(labelDto);
	    	return ResponseResult.sucess(label.getLabelId());
		}catch (Exception e) {
			log.error("创建标签失败", e);
			return ResponseResult.error("创建标签失败" + e.getMessage());
		}
    }
    
    /**
     * 修改标签属性
     * @param labelDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/modifyLabel", method= RequestMethod.POST)
    public ResponseResult modifyLabel(@RequestBody LabelDto labelDto){
        // Exceptions from updateLabel propagate, and the updated Label is returned whole.
        Label label = labelService.updateLabel(labelDto);
    	return ResponseResult.sucess(label);
    }
    
    /**
     * 删除标签
     * @param labelDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/deleteLabel", method= RequestMethod.POST)
    public ResponseResult deleteLabel(@RequestBody LabelDto labelDto){
    	try{
    		// Reads the plural labelIds from the body, not a single id, and hands the whole value
    		// to the service. On failure the bare exception message is returned.
    		labelService.deleteLabel(labelDto.getLabelIds());
    		return ResponseResult.sucess();
    	}catch (Exception e) {
			log.error("删除标签失败", e);
			return ResponseResult.error(e.getMessage());
		}
    }
    
    /**
     * 根据id查询标签详情
     * @param labelId
     * @return
     */
    @ResponseBody
    @RequestMapping("/findLabelInfoById")
    public ResponseResult findLabelInfoById(@RequestParam Long labelId){
		// With no method set on the mapping, this handler answers any HTTP method. labelId is
		// still a required request parameter.
		LabelDto labelDto = labelService.queryLabelInfoById(labelId);
		return ResponseResult.sucess(labelDto);
    }
    
    /**
     * 根据条件查询设备标签
     * @param requestParams
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/findLabelList", method= RequestMethod.POST)
    public ResponseResult findLabelList(@RequestBody RequestParams<LabelDto> requestParams){
    	// The one-based client page becomes zero-based, so 2 becomes 1, with index 0 and size 10
    	// as the defaults.
    	int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
    	int pageSize = requestParams.getPageSize() == null ? 10 : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		// The total for the response is read from page after this call, so the query must come
		// first.
		List<Label> list = labelService.queryLabelList(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
    }
    
    /**
     * 不分页查询设备标签
     * @param labelDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/findLabelListNoPage", method= RequestMethod.POST)
    public ResponseResult findLabelListNoPage(@RequestBody LabelDto labelDto){
		// Reuses queryLabelList with a null PageInfo, and the response has no total count, only
		// the list.
		List<Label> list = labelService.queryLabelList(labelDto, null);
		return ResponseResult.sucess(list);
    } 
    
    /**
     * 标签下新增终端
     * @param createTerminalLabelRelaDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/addTerminalLabelRela", method= RequestMethod.POST)
    public ResponseResult addTerminalLabelRela(@RequestBody CreateTerminalLabelRelaDto createTerminalLabelRelaDto){
    	// Exceptions propagate, and success returns no data.
    	terminalLabelRelaService.createTerminalLabelRelation(createTerminalLabelRelaDto);
    	return ResponseResult.sucess();
    }
    
    /**
     * 删除标签下新增的终端
     * @param terminalLabelRelaDto
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/deleteTerminalLabelRela", method= RequestMethod.POST)
    public ResponseResult deleteTerminalLabelRela(@RequestBody TerminalLabelRelaDto terminalLabelRelaDto){
    	// Only terminalLabelId is taken from the body and passed to the service.
    	terminalLabelRelaService.deleteTerminalLabelRelation(terminalLabelRelaDto.getTerminalLabelId());
    	return ResponseResult.sucess();
    }
    
    /**
     * 查询标签下新增的终端列表
     * @param requestParams
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/findTerminalLabelRelations", method= RequestMethod.POST)
    public ResponseResult findTerminalLabelRelations(@RequestBody RequestParams<TerminalLabelRelaDto> requestParams){
    	// Paging is converted the same way as in findLabelList: a null number gives index 0 and a
    	// null size gives 10. The total is read from page once the query has run.
    	int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber()-1;
    	int pageSize = requestParams.getPageSize() == null ? 10 : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		List<TerminalLabelRespDto> list = terminalLabelRelaService.queryTerminalLabelRelation(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
    }
    
}
