/*
 * Filters for listing device-label links by link, device, label or names.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 终端标签关系查询条件
 */
@Data
public class TerminalLabelRelaDto {

    private Long terminalLabelId;

    private String terminalId;

    private Long labelId;

    private String terminalName;

    private String labelName;
}
