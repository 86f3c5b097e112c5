// Stand-in for the platform's resource spec module: a composition of two products (res_resource_spec_rela).
package com.ai.bss.resource.spec.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * A product (specId) composed with a child product (resSpecId), with the child's relative
 * coordinate inside the parent.
 */
@Data
@Entity
@Table(name = "res_resource_spec_rela")
public class ResourceSpecRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long relId;

    private Long specId;

    private Long resSpecId;

    private String relativeCoordinate;
}
