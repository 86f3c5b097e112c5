package com.ai.bss.terminal.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 设备属性值: one characteristic value of a terminal (res_terminal_cha). The owning terminal
 * is linked through the RESOURCE_ID join column of Terminal.terminalChaList.
 */
@Entity
@Table(name = "res_terminal_cha")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TerminalCha {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long terminalChaId;

    /** 属性规格ID */
    private Long chaSpecId;

    /** 属性值ID (rb_cha_spec_val), for enumerated values */
    private Long chaSpecValId;

    /** 属性值 */
    @Column(name = "CHA_VALUE")
    private String value;

    @Transient
    private String unitName;

    @Transient
    private String chaSpecName;

    @Transient
    private String chaType;

    @Transient
    private String remarks;

    @Transient
    private String chaSpecCode;

    @Transient
    private String displayValue;

    /** "1" when the characteristic has related characteristics (batch control) */
    @Transient
    private String relType;
}
