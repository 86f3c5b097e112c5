// Stand-in for the platform's software module: IoT application type look-ups.
package com.ai.bss.software.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.ai.bss.software.model.IotApplicationType;
import com.ai.bss.software.repository.IotApplicationTypeRepository;

/**
 * IoT application types.
 */
@Service
public class IotApplicationTypeService {

    @Autowired
    private IotApplicationTypeRepository iotApplicationTypeRepository;

    /**
     * The type, or null when the id is null or unknown.
     */
    public IotApplicationType findIotApplicationType(Long id) {
        if (id == null) {
            return null;
        }
        return iotApplicationTypeRepository.findById(id).orElse(null);
    }
}
