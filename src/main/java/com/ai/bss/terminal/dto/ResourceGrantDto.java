/*
 * Share request for one device: grantOpIdList names several users, while the single grantOp and
 * grantOrg fields describe one recipient.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

import java.util.List;

/**
 * @description: 设备分享参数
 */
@Data
public class ResourceGrantDto {

    private String resourceId;

    /** 被分享用户ID列表 */
    private List<String> grantOpIdList;

    private String grantOpId;

    private String grantOpName;

    private String grantOpCode;

    private String grantOrgId;

    private String grantOrgName;
}
