/*
 * Parent-child link between two devices in res_terminal_rela. Both ends are plain device ID
 * strings, not associations, so loading a link does not load either device. The transient fields
 * describe the child for display and registration and are never written to the table.
 */
package com.ai.bss.terminal.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 设备关系 (res_terminal_rela): resourceId is the parent, relResourceId the child.
 * terminalRelType "1" compose, "2" top (TerminalConsts).
 */
@Entity
@Table(name = "res_terminal_rela")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TerminalRelation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long terminalRelaId;

    /** 主设备 */
    private String resourceId;

    /** 子设备 */
    private String relResourceId;

    /**
     * The field name differs from the column name, so the explicit column keeps the mapping.
     */
    @Column(name = "TERMINAL_RELA_TYPE")
    private String terminalRelType;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Transient, so it is empty on a loaded entity until a caller fills it.
     */
    @Transient
    private String relResourceName;

    /** 子设备产品ID as text ("" when unknown) */
    @Transient
    private String relResSpecId;

    @Transient
    private String relResSpecName;

    /** 注册时的相对坐标 */
    @Transient
    private String relativeCoordinate;

    /**
     * Keeps a given createDate; only null becomes the current time.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
    }
}
