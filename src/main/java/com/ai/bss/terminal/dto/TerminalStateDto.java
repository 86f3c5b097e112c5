/*
 * One row of a per-state device tally, with state code and text.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 按设备状态统计的设备数
 */
@Data
public class TerminalStateDto {

    private String resState;

    private String resStateDisplay;

    private String resStateCode;

    private Long stateCount;
}
