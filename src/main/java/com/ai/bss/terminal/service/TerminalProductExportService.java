package com.ai.bss.terminal.service;

import javax.servlet.http.HttpServletResponse;

/**
 * @description: 产品导出服务
 */
public interface TerminalProductExportService {
    /**
     * 按产品ID或名称导出产品列表
     */
    void exportTerminalProductList(String specName, HttpServletResponse response);
}
