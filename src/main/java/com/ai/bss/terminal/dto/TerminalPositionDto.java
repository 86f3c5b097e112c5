/*
 * Device location view: position ID and name, owning device and product, online state with its
 * text, and coordinates, height and province as strings.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 设备点位信息
 */
@Data
public class TerminalPositionDto {

    private Long positionId;

    private String positionName;

    private String resourceId;

    private String resourceName;

    private Long resourceSpecId;

    private String productIconUrl;

    private String resourceState;

    private String resourceStateDisplay;

    private String latitude;

    private String longitude;

    private String height;

    private String province;
}
