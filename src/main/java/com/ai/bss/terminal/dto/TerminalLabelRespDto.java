/*
 * One device-label link row, carrying the label's name and colour plus the device's name and
 * product.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 终端标签关系查询结果
 */
@Data
public class TerminalLabelRespDto {

    private Long terminalLabelId;

    private Long labelId;

    private String labelName;

    private String styleColor;

    private String resourceId;

    private String resourceName;

    private Long specId;

    private String specName;
}
