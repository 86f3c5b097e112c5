/*
 * Link row tying one device to one label, with a generated ID and a creation time set on insert
 * when missing. labelId and terminalId are plain columns, not JPA associations, so loading a link
 * loads neither the label nor the device.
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
 * 设备与标签的关系 (res_terminal_label_rel). terminalId is res_terminal.RESOURCE_ID.
 */
@Entity
@Table(name = "res_terminal_label_rel")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TerminalLabelRelation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long terminalLabelId;

    /** 标签ID */
    private Long labelId;

    /** 设备ID */
    private String terminalId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /**
     * Only a null createDate is replaced, so a caller-supplied time is kept.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
    }
}
