// Stand-in for the platform's resource spec module: a product's message spec with its output parameters.
package com.ai.bss.resource.spec.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Message spec of a product: the characteristic specs its messages carry.
 */
@Data
public class TerminalMessageSpecDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CharacteristicSpecDto> eventOutputParams = new ArrayList<CharacteristicSpecDto>();
}
