/*
 * Device-share entity in rb_resource_grant, one row per device and recipient user, holding the
 * user's and organisation's IDs, names and code. dataStatus starts as the live constant, and the
 * insert callback restores it if a caller set it to null, so an inserted row always has a status.
 */
package com.ai.bss.terminal.model;

import com.ai.bss.terminal.constant.TerminalConsts;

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
 * 设备分享 (rb_resource_grant): a device shared with a user of an org.
 * privilegeType "1" read; dataStatus "1" live (default).
 */
@Entity
@Table(name = "rb_resource_grant")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class ResourceGrant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long grantId;

    /** 设备ID */
    private String resourceId;

    private String grantOrgId;

    private String grantOrgName;

    private String grantOpId;

    private String grantOpName;

    private String grantOpCode;

    private String privilegeType;

    private String dataStatus = TerminalConsts.DATA_STATUS_EFFECTIVE;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Fills createDate and dataStatus only where they are null, so explicit values pass through
     * unchanged.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
        if (dataStatus == null) {
            dataStatus = TerminalConsts.DATA_STATUS_EFFECTIVE;
        }
    }
}
