// Stand-in for the platform's characteristic spec module: a link between two characteristic specs over rb_cha_spec_rela.
package com.ai.bss.characteristic.spec.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The value of characteristic charSpecId follows characteristic relCharSpecId (e.g. a gateway's
 * attribute taken over from its sub-device).
 */
@Data
@Entity
@Table(name = "rb_cha_spec_rela")
public class CharacteristicSpecRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long relId;

    private Long charSpecId;

    private Long relCharSpecId;
}
