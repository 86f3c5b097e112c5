// Stand-in for the platform's business module: saving the rows of import batches (imp_import_log_detail).
package com.ai.bss.business.importlog.service;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.bss.business.importlog.model.ImportLogDetail;

/**
 * Rows of import batches.
 */
@Service
public class ImportLogDetailService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Inserts the row (no detailId) or updates it; returns it with its detailId.
     */
    @Transactional
    public ImportLogDetail saveImportLogDetail(ImportLogDetail importLogDetail) {
        if (importLogDetail.getDetailId() == null) {
            entityManager.persist(importLogDetail);
            return importLogDetail;
        }
        return entityManager.merge(importLogDetail);
    }
}
