/*
 * Location row holding coordinates, height and province as text, plus the ID of the device it
 * belongs to. With no callbacks or defaults, every field is stored exactly as set.
 */
package com.ai.bss.terminal.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 设备点位 (res_position). The id is generated and read right after save.
 */
@Entity
@Table(name = "res_position")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class TerminalPosition {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long positionId;

    /** 经度 */
    private String longitude;

    /** 纬度 */
    private String latitude;

    private String height;

    private String province;

    private String resourceId;
}
