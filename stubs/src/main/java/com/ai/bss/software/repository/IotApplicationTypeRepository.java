// Stand-in for the platform's software module: Spring Data repository of IoT application types.
package com.ai.bss.software.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import com.ai.bss.software.model.IotApplicationType;

/**
 * IoT application types by id.
 */
public interface IotApplicationTypeRepository extends JpaRepository<IotApplicationType, Long> {
}
