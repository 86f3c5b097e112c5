package com.ai.bss.terminal.service;

import com.ai.bss.terminal.dto.TerminalDto;

import javax.servlet.http.HttpServletResponse;

/**
 * @description: 终端导出服务
 */
public interface TerminalExportService {
    /**
     * 设备生命周期导出
     */
    void downloadTerminalAllInfo(TerminalDto terminalDto, HttpServletResponse response);

    /**
     * 设备综合信息导出
     */
    void downloadTerminalDetails(TerminalDto terminalDto, HttpServletResponse response);

    /**
     * EC卡绑定终端关系导出
     */
    void downloadBindingCardAndTerminalAllInfo(TerminalDto terminalInfo, HttpServletResponse response);

    /**
     * 终端导入模板下载
     */
    void downloadTemplate(HttpServletResponse response);
}
