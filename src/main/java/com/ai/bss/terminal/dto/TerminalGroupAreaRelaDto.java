/*
 * Filters for listing device-area links by link ID, area ID or device name.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 终端分区关系查询条件
 */
@Data
public class TerminalGroupAreaRelaDto {

    private Long terminalGroupId;

    private Long groupId;

    private String terminalName;
}
