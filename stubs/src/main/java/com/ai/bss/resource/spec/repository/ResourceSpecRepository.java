// Stand-in for the platform's resource spec module: Spring Data repository of products.
package com.ai.bss.resource.spec.repository;

import org.springframework.data.jpa.repository.JpaRepository;

import com.ai.bss.resource.spec.model.ResourceSpec;

/**
 * Products by id, model and vendor.
 */
public interface ResourceSpecRepository extends JpaRepository<ResourceSpec, Long> {

    /**
     * The product of a device model from a vendor; null when either is missing or nothing matches.
     * The first one by id when several products share the pair.
     */
    default ResourceSpec findByDeviceModelAndVendorCode(String deviceModel, String vendorCode) {
        if (deviceModel == null || vendorCode == null) {
            return null;
        }
        return findFirstByDeviceModelAndVendorCodeOrderBySpecIdAsc(deviceModel, vendorCode);
    }

    ResourceSpec findFirstByDeviceModelAndVendorCodeOrderBySpecIdAsc(String deviceModel, String vendorCode);
}
