package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 设备关系参数
 */
@Data
public class TerminalRelationDto {

    private Long terminalRelaId;

    /** 父设备ID */
    private String resourceId;

    /** 子设备ID */
    private String relResourceId;

    /** 关系类型："1" 组成关系，"2" 置顶关系 */
    private String terminalRelType;

    private String relResourceName;
}
