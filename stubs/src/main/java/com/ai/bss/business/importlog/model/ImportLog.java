// Stand-in for the platform's business module: an import batch log over imp_import_log.
package com.ai.bss.business.importlog.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * One import batch: file name, type ("4" devices, "5" card bindings), counts and status ("0" all
 * rows succeeded, "1" some failed).
 */
@Data
@Entity
@Table(name = "imp_import_log")
public class ImportLog implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long logId;

    private String name;

    private String logType;

    private String status;

    private Long totalCount;

    private Long successCount;

    private Long failedCount;
}
