/*
 * Carries group search filters in and group details out: identity and parent fields, a
 * creation-time window, four device counts and the root-to-node path.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

import java.util.List;
import java.util.Map;

/**
 * @description: 分组查询条件及详情
 */
@Data
public class GroupDto {

    private Long groupId;

    private String groupCode;

    private String groupName;

    private String remarks;

    /**
     * Parent group ID; the Group entity stores 0 for a root.
     */
    private Long upGroupId;

    /** 上级路径名称，如 A/B/C */
    private String upGroupName;

    /** 创建时间范围 */
    private String startTime;

    private String endTime;

    private Long terminalTotalNum;

    private Long todayNewTerminalNum;

    private Long activationTerminalNum;

    private Long currentOnlineTerminalNum;

    /** 从根到本节点的路径 */
    private List<Map<String, String>> groupPath;

    /** 是否按树形返回，默认 true */
    private boolean tree = true;
}
