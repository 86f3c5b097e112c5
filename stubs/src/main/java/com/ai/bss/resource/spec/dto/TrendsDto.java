// Stand-in for the platform's resource spec module: one point of a count-per-day trend.
package com.ai.bss.resource.spec.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Count per day ("yyyy-MM-dd"); aliasToBean target (STRING days, LONG count).
 */
@Data
public class TrendsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String days;

    private Long count;
}
