/*
 * Label create and update fields; labelId names one label, labelIds several for batch removal.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 标签参数
 */
@Data
public class LabelDto {

    private Long labelId;

    /** 标签ID，逗号分隔（批量删除） */
    private String labelIds;

    private String labelCode;

    private String labelName;

    private String remarks;

    private String styleColor;
}
