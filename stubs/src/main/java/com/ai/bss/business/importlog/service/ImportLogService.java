// Stand-in for the platform's business module: saving import batch logs (imp_import_log).
package com.ai.bss.business.importlog.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.business.importlog.model.ImportLog;

/**
 * Import batch logs.
 */
@Service
public class ImportLogService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Inserts the log (no logId) or updates it (logId set); returns it with its logId.
     */
    @Transactional
    public ImportLog saveImportLog(ImportLog importLog) {
        if (importLog.getLogId() == null) {
            entityManager.persist(importLog);
            entityManager.flush();
            return importLog;
        }
        return entityManager.merge(importLog);
    }
}
