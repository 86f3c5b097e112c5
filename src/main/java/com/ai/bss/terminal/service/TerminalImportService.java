package com.ai.bss.terminal.service;

import com.ai.bss.business.importlog.model.ImportLog;
import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 终端导入服务
 */
public interface TerminalImportService {
    /**
     * 导入终端
     */
    ImportLog importTerminalInfo(MultipartFile file);

    /**
     * 批量导入EC卡绑定终端关系
     */
    ImportLog importBindingCardAndTerminal(MultipartFile file);
}
