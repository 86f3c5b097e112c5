package com.ai.bss.terminal.model;

import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.TerminalPositionDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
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
 * 设备（终端）: one row of res_terminal with its characteristic values.
 * The id is assigned by the caller (e.g. "415050" + sequence), never generated.
 * Also used as JSON body/output, fastjson payload and Hibernate aliasToBean target,
 * so every property has a public getter and setter.
 */
@Entity
@Table(name = "res_terminal")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class Terminal {

    /** 设备ID (assigned) */
    @Id
    private String resourceId;

    private String resourceName;

    private String resourceSecret;

    /** 设备序列号 */
    @Column(name = "TERMINAL_SN")
    private String terminalSN;

    /** 产品ID */
    private Long specId;

    /** 所属客户 */
    @Column(name = "CUST_ID")
    private Long customerId;

    /** 生命周期状态 (rb_cha_spec_val id) */
    private Long mgmtState;

    /** 在线状态 (rb_cha_spec_val id) */
    @Column(name = "RES_STATE")
    private Long resourceState;

    /** "1" live, "0" removed */
    private String dataStatus;

    private String imei;

    private Long positionId;

    private Long iotAppTypeId;

    private String createOpId;

    private String createOrgId;

    private String orgId;

    private String opId;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validDate;

    private String iccid;

    private String imsi;

    private String msisdn;

    private String remarks;

    private String ip;

    private String port;

    /** 设备属性值 */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @JoinColumn(name = "RESOURCE_ID")
    private List<TerminalCha> terminalChaList = new ArrayList<>();

    /** 点位信息 (input only) */
    @Transient
    private TerminalPositionDto positionInfo;

    /** 标签ID, comma list (input only) */
    @Transient
    private String labelIds;

    /** 子设备关系 */
    @Transient
    private List<TerminalRelation> terminalRelationList;

    @Transient
    private Long categoryId;

    @Transient
    private String iconUrl;

    /** 1 = LwM2M device */
    @Transient
    private Integer resourceObjState;

    @Transient
    private String physicalProtocolCode;

    @Transient
    private String resourceStateDisplay;

    @Transient
    private String mgmtStateDisplay;

    @Transient
    private String specName;

    @Transient
    private String customerName;

    /**
     * Fills the defaults of a new row: creation time and the live flag.
     */
    @PrePersist
    protected void prePersist() {
        if (createDate == null) {
            createDate = new Date();
        }
        if (dataStatus == null) {
            dataStatus = TerminalConsts.DATA_STATUS_EFFECTIVE;
        }
        normaliseCardNumbers();
    }

    @PreUpdate
    protected void preUpdate() {
        normaliseCardNumbers();
    }

    /**
     * ICCID, IMSI and MSISDN carry unique indexes: an empty text is stored as NULL so that
     * devices without a card do not collide.
     */
    private void normaliseCardNumbers() {
        if (iccid != null && iccid.trim().isEmpty()) {
            iccid = null;
        }
        if (imsi != null && imsi.trim().isEmpty()) {
            imsi = null;
        }
        if (msisdn != null && msisdn.trim().isEmpty()) {
            msisdn = null;
        }
    }
}
