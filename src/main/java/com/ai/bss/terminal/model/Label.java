/*
 * Label entity mapped to res_label, whose ID comes from the database identity column and whose
 * creation time is filled on insert when missing.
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
 * 标签 (res_label).
 */
@Entity
@Table(name = "res_label")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class Label {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long labelId;

    private String labelCode;

    private String labelName;

    private String remarks;

    /** 标签颜色 */
    private String styleColor;

    private String orgId;

    private String createOpId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Fills createDate only if unset, so a preset date survives insert; with no update callback,
     * this class never changes createDate after that.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
    }
}
