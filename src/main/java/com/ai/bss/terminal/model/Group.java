/*
 * Group entity mapped to res_group, forming a tree through upGroupId. Three guards keep the parent
 * ID non-null: the field defaults to 0, the setter turns null into 0, and the persist and update
 * callbacks turn null into 0 again in case the field is null when the row is written. children is
 * transient and is not stored.
 */
package com.ai.bss.terminal.model;

import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 分组 (res_group). upGroupId 0 marks a root and is never null.
 */
@Entity
@Table(name = "res_group")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class Group {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long groupId;

    private String groupCode;

    private String groupName;

    private String remarks;

    /** 上级分组ID, 0 = root */
    private Long upGroupId = 0L;

    private String orgId;

    private String createOpId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    /** 子分组, filled only when a tree is built */
    @Transient
    private List<Group> children;

    /**
     * A null parent means the root, stored as 0.
     */
    public void setUpGroupId(Long upGroupId) {
        this.upGroupId = upGroupId == null ? 0L : upGroupId;
    }

    /**
     * Runs before insert: stamps the creation time only when the caller gave none, so an explicit
     * date is kept.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
        if (upGroupId == null) {
            upGroupId = 0L;
        }
    }

    /**
     * Before an update only the parent is defaulted; createDate is left as loaded.
     */
    @PreUpdate
    protected void preUpdate() {
        if (upGroupId == null) {
            upGroupId = 0L;
        }
    }
}
