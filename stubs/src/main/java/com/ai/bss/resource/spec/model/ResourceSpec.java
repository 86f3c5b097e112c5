// Stand-in for the platform's resource spec module: the product entity over res_resource_spec, name and date from cb_spec.
package com.ai.bss.resource.spec.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.SecondaryTable;
import javax.persistence.Table;

import lombok.Data;

/**
 * Product: the device part (res_resource_spec) joined by SPEC_ID with its base row (cb_spec), which
 * holds the name and the creation date. Read only for this module.
 */
@Data
@Entity
@Table(name = "res_resource_spec")
@SecondaryTable(name = "cb_spec", pkJoinColumns = @PrimaryKeyJoinColumn(name = "SPEC_ID", referencedColumnName = "SPEC_ID"))
public class ResourceSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "SPEC_ID")
    private Long specId;

    @Column(name = "SPEC_NAME", table = "cb_spec")
    private String specName;

    @Column(name = "CREATE_DATE", table = "cb_spec")
    private Date createDate;

    private Long categoryId;

    /**
     * rb_cha_spec_val id of the physical protocol, e.g. ResourceConsts.PHYSICAL_PROTOCOL_LWM2M.
     */
    private Long physicalProtocol;

    private String iconUrl;

    private String deviceModel;

    private String productKey;

    private String vendorName;

    private String vendorCode;
}
