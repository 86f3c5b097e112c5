package com.ai.bss.terminal.service;

import com.ai.bss.terminal.dto.Lwm2mTerminalInfoDto;

/**
 * LwM2M 设备资源服务：设备的对象、实例及资源定义，以及其 Redis 缓存
 */
public interface TerminalLwm2mService {

    /**
     * 查询设备（query.deviceId = 设备ID）的 LwM2M 对象 -> 实例 -> 资源定义；列表均不为null
     */
    Lwm2mTerminalInfoDto findLwm2mTerminalOjbects(Lwm2mTerminalInfoDto lwm2mTerminalInfoDto);

    /**
     * 从缓存读取设备的 LwM2M 资源，缓存中没有时查询并写入缓存
     */
    Lwm2mTerminalInfoDto getLwm2mTerminalOjbectsCache(String resourceId);

    /**
     * 清除设备的 LwM2M 资源缓存
     */
    void clearLwm2mTerminalOjbectsCache(String resourceId);
}
