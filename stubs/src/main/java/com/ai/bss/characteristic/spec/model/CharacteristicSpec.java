// Stand-in for the platform's characteristic spec module: a characteristic (attribute) spec over rb_cha_spec.
package com.ai.bss.characteristic.spec.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A characteristic spec: name, code, unit, description and value type.
 */
@Data
@Entity
@Table(name = "rb_cha_spec")
public class CharacteristicSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Long charSpecId;

    private String charSpecName;

    private String charSpecCode;

    private String unitName;

    private String description;

    private String valueType;
}
