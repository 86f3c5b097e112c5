// Stand-in for the platform's resource spec module: a product with its display texts (JSON body and query result).
package com.ai.bss.resource.spec.dto;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Product (res_resource_spec + cb_spec) with display texts. Also an aliasToBean target, so the
 * property types follow the scalar types used by the callers.
 */
@Data
public class ResourceSpecDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long specId;

    /**
     * Filter: product id or part of its name.
     */
    private String specIdOrName;

    private String specName;

    private Long categoryId;

    private String deviceModel;

    private String productKey;

    private Long physicalProtocol;

    private String physicalProtocolCode;

    private String physicalProtocolDisplay;

    private Date createDate;

    private String createDateStr;

    private String productStatus;

    private String productStatusDisplay;

    private Long resourceSpecType;

    private String resourceSpecTypeDisplay;

    private String iconUrl;

    private Integer terminalCount;

    private Integer warnNum;

    private Integer unReadNum;
}
