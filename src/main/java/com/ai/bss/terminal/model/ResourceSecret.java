package com.ai.bss.terminal.model;

import lombok.Data;

/**
 * 设备ID与密钥: a new device id and its secret.
 */
@Data
public class ResourceSecret {

    private String resourceId;

    private String resourceSecret;
}
