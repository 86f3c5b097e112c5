// Stand-in for the platform's business module: one row of an import batch over imp_import_log_detail.
package com.ai.bss.business.importlog.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One imported line: the raw data, its result ("0" ok, "1" failed), the reason and remarks.
 */
@Data
@Entity
@Table(name = "imp_import_log_detail")
public class ImportLogDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long detailId;

    private Long logId;

    private String importData;

    private String importResult;

    private String failedReason;

    private String remarks;
}
