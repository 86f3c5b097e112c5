/*
 * Handles project records under /dmp/project: a paged list, create, modify, delete, and going
 * online or offline. Each write handler checks its input first and returns an error result before
 * any service call when the check fails. It then calls ProjectInfoService inside a try/catch that
 * logs the failure and turns it into an error result. The list handler converts the client's
 * one-based page number to a zero-based PageInfo and returns the total read back from it after the
 * query.
 */
package com.ai.bss.terminal.controller;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.RequestParams;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.model.ProjectInfo;
import com.ai.bss.terminal.service.ProjectInfoService;

import java.util.List;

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
@RequestMapping(value = "/dmp/project")
public class ProjectInfoController {

	/**
	 * Used in the catch block of every write handler.
	 */
	private static final Logger log = LoggerFactory.getLogger(ProjectInfoController.class);
	/**
	 * Page size used when the request leaves pageSize null.
	 */
	private static final int DEFAULT_PAGE_SIZE = 10;

	@Autowired
	ProjectInfoService projectInfoService;

	/**
	 * 查询项目列表
	 * 
	 * @param requestParams
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/findProjectInfo", method = RequestMethod.POST)
	public ResponseResult findProjectInfoList(@RequestBody RequestParams<ProjectInfo> requestParams) {
		// pageNumber 4 from the client becomes index 3, and a null number becomes index 0.
		int pageNumber = requestParams.getPageNumber() == null ? 0 : requestParams.getPageNumber() - 1;
		int pageSize = requestParams.getPageSize() == null ? DEFAULT_PAGE_SIZE : requestParams.getPageSize();
		PageInfo page = new PageInfo(pageNumber, pageSize);
		// The total is read from page after this query, so the order of the two calls matters.
		List<ProjectInfo> list = projectInfoService.queryProjectInfoList(requestParams.getBusinessParams(), page);
		return ResponseResult.sucess(page.getTotalNumber(), list);
	}

	/**
	 * 创建项目信息
	 * 
	 * @param projectInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/createProject", method = RequestMethod.POST)
	public ResponseResult createProjectInfo(@RequestBody ProjectInfo projectInfo) {
		// StringUtils.isEmpty rejects null and "" only, so a name made of spaces still passes to
		// the service.
		if (StringUtils.isEmpty(projectInfo.getProjectName())) {
			return ResponseResult.error("项目名称不能为空");
		}
		try {
			// The service's return value is sent to the client unchanged.
			return ResponseResult.sucess(projectInfoService.createProjectInfo(projectInfo));
		} catch (Exception e) {
			log.error("设备分享失败", e);
			return ResponseResult.error("新增项目失败" + e.getMessage());
		}
	}

	/**
	 * 修改项目信息
	 * 
	 * @param projectInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/modifyProject", method = RequestMethod.POST)
	public ResponseResult modifyProjectInfo(@RequestBody ProjectInfo projectInfo) {
		// The id is checked before the name, so a body missing both gets the id error. Zero or
		// negative ids are rejected the same as null.
		if (projectInfo == null || projectInfo.getProjectId() == null || projectInfo.getProjectId() < 1) {
			return ResponseResult.error("项目ID不能为空");
		}
		if (StringUtils.isEmpty(projectInfo.getProjectName())) {
			return ResponseResult.error("项目名称不能为空");
		}
		try {
			// The count from modifyProjectInfo is returned as the response data.
			int num = projectInfoService.modifyProjectInfo(projectInfo);
			return ResponseResult.sucess(num);
		} catch (Exception e) {
			log.error("设备分享失败", e);
			return ResponseResult.error("修改项目失败" + e.getMessage());
		}
	}

	/**
	 * 删除项目信息
	 * 
	 * @param projectInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/deleteProject", method = RequestMethod.POST)
	public ResponseResult deleteProjectInfo(@RequestBody ProjectInfo projectInfo) {
		// Same id rule as modify: null, zero or negative is rejected before the service is called.
		if (projectInfo == null || projectInfo.getProjectId() == null || projectInfo.getProjectId() < 1) {
			return ResponseResult.error("项目ID不能为空");
		}
		try {
			// On failure the bare exception message is returned without a prefix.
			projectInfoService.deleteProjectInfo(projectInfo.getProjectId());
			return ResponseResult.sucess();
		} catch (Exception e) {
			log.error("删除项目失败", e);
			return ResponseResult.error(e.getMessage());
		}
	}

	/**
	 * 项目上线
	 * 
	 * @param projectInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/uplineProject", method = RequestMethod.POST)
	public ResponseResult uplineProject(@RequestBody ProjectInfo projectInfo) {
		// The id must be present and at least 1. The count from the service is returned as the
		// data.
		if (projectInfo == null || projectInfo.getProjectId() == null || projectInfo.getProjectId() < 1) {
			return ResponseResult.error("项目ID不能为空");
		}
		try {
			int num = projectInfoService.uplineProject(projectInfo.getProjectId());
			return ResponseResult.sucess(num);
		} catch (Exception e) {
			log.error("项目上线失败", e);
			return ResponseResult.error(e.getMessage());
		}

	}

	/**
	 * 项目下线
	 * 
	 * @param projectInfo
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/downlineProject", method = RequestMethod.POST)
	public ResponseResult downlineProject(@RequestBody ProjectInfo projectInfo) {
		// Uses the same id check as uplineProject, and the count from downlineProject becomes the
		// response data.
		if (projectInfo == null || projectInfo.getProjectId() == null || projectInfo.getProjectId() < 1) {
			return ResponseResult.error("项目ID不能为空");
		}
		try {
			int num = projectInfoService.downlineProject(projectInfo.getProjectId());
			return ResponseResult.sucess(num);
		} catch (Exception e) {
			log.error("项目下线失败", e);
			return ResponseResult.error(e.getMessage());
		}

	}

}
