/*
 * Request body linking comma-separated device IDs to one group.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 创建终端分组关系，设备ID逗号分隔
 */
@Data
public class CreateTerminalGroupRelaDto {

    private Long groupId;

    private String terminalIds;
}
