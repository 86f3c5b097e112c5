/*
 * Project entity mapped to res_project_info; the database identity column generates projectId, and
 * insert fills a missing creation time.
 */
package com.ai.bss.terminal.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 项目信息 (res_project_info). projectStatus "1" online, "2" offline.
 */
@Entity
@Table(name = "res_project_info")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ProjectInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long projectId;

    private String projectName;

    /**
     * Kept as a text code rather than an enum, so values other than those in the class comment are
     * not rejected here.
     */
    private String projectStatus;

    /** 项目简介 */
    private String projectIntroduction;

    private String remarks;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Keeps a caller-set createDate; only null is replaced with the current time.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
    }
}
