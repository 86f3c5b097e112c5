/*
 * A user's ID, name and code with the ID and name of their organisation.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 用户及其所属组织
 */
@Data
public class UserOrgDto {

    private String userId;

    private String userName;

    private String userCode;

    private String orgId;

    private String orgName;
}
