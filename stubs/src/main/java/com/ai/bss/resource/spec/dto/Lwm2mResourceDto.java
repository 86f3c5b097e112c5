// Stand-in for the platform's resource spec module: one LwM2M resource definition of a product (res_spec_lwm2m_resource).
package com.ai.bss.resource.spec.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * LwM2M resource definition: resource id and its operations ("R", "W", "RW", "E" ...).
 */
@Data
public class Lwm2mResourceDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer id;

    /**
     * Never null: callers search it with indexOf.
     */
    private String operations = "";
}
