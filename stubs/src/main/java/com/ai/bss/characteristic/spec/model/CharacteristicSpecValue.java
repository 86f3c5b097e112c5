// Stand-in for the platform's characteristic spec module: a characteristic value (code with display text) over rb_cha_spec_val.
package com.ai.bss.characteristic.spec.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A coded value (states, protocols, product types ...) with its display text.
 */
@Data
@Entity
@Table(name = "rb_cha_spec_val")
public class CharacteristicSpecValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Long chaSpecValId;

    @Column(name = "CODE")
    private String code;

    private String displayValue;
}
