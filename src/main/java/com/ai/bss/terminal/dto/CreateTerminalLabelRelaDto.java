/*
 * Request body pairing comma-separated device IDs with comma-separated label IDs.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 创建终端标签关系，设备ID和标签ID均为逗号分隔
 */
@Data
public class CreateTerminalLabelRelaDto {

    private String terminalIds;

    private String labelIds;
}
