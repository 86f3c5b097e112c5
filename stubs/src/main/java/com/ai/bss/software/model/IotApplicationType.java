// Stand-in for the platform's software module: an IoT application (business) type over iot_application_type.
package com.ai.bss.software.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * The business type a device serves (Terminal.iotAppTypeId).
 */
@Data
@Entity
@Table(name = "iot_application_type")
public class IotApplicationType implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;
}
