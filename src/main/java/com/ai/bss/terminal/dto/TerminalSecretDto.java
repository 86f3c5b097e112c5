/*
 * Credentials plus a device ID, sent to fetch that device's secret.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 按用户认证查询设备密钥的请求参数
 */
@Data
public class TerminalSecretDto {

    private String userName;

    private String passWord;

    private String resourceId;
}
