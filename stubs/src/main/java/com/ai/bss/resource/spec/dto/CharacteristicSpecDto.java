// Stand-in for the platform's resource spec module: a characteristic spec (data point) of a product's message.
package com.ai.bss.resource.spec.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * One characteristic spec (rb_cha_spec row) as seen from a message spec.
 */
@Data
public class CharacteristicSpecDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long charSpecId;

    private String charSpecCode;

    private String charSpecName;
}
