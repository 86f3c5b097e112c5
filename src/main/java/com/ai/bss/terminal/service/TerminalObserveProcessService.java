/*
 * Declares a single call that takes a terminal id and its IMEI for observation processing.
 */
package com.ai.bss.terminal.service;

/**
 * 新终端数据处理服务，记录观察对象
 */
public interface TerminalObserveProcessService {
    void observeTerminal(String terminalId, String imei);
}
