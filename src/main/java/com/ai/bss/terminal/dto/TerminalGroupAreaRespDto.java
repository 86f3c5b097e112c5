/*
 * One device-area link row with the device's name and its product ID and name.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 终端分区关系查询结果
 */
@Data
public class TerminalGroupAreaRespDto {

    private Long terminalGroupId;

    private Long groupId;

    private String resourceId;

    private String resourceName;

    private Long specId;

    private String specName;
}
