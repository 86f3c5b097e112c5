package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.ResourceGrant;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * 设备分享 (rb_resource_grant).
 */
public interface ResourceGrantRepository
        extends JpaRepository<ResourceGrant, Long>, JpaSpecificationExecutor<ResourceGrant> {

    /**
     * The user ids among grantOpIds that the device is already (live) shared with.
     */
    @Query("select g.grantOpId from ResourceGrant g where g.resourceId = :resourceId"
            + " and g.grantOpId in :grantOpIds and g.dataStatus = '1'")
    List<String> findByResourceIdEqualsAndGrantOpIdIn(@Param("resourceId") String resourceId,
            @Param("grantOpIds") List<String> grantOpIds);

    /**
     * Deletes the shares with the given ids, returns the number of rows deleted.
     */
    @Modifying
    @Transactional
    @Query("delete from ResourceGrant g where g.grantId in :grantIds")
    int deleteByIdsIn(@Param("grantIds") List<Long> grantIds);

    /**
     * Deletes every share of the device.
     */
    @Transactional
    void deleteByResourceId(String resourceId);
}
