package com.ai.bss.terminal.service;

/**
 * 操作员与客户的权限服务
 */
public interface OpCustomerListService {

    /**
     * 当前登录操作员是否可以操作该客户的设备
     *
     * @param customerId 客户ID，可为空（为空时视为有权限）
     */
    boolean customerHasPermissions(Long customerId);
}
