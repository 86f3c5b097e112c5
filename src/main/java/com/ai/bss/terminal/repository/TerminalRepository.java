/*
 * Spring Data JPA repository for Terminal rows. It provides derived finders and counters by
 * product (specId), customer, name, serial number, IMEI, position, app type and state. It also has
 * JPQL counts that take explicit parameters, native MySQL queries for per-day counts and joined
 * deletion, and bulk updates that bind fields of a Terminal argument through SpEL. The bulk
 * statements bypass the persistence context, so Terminal instances already loaded do not see their
 * changes.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Terminal;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Devices (res_terminal). The id is the assigned String resourceId.
 */
public interface TerminalRepository extends JpaRepository<Terminal, String>, JpaSpecificationExecutor<Terminal> {

    /**
     * Counts rows with this resourceId. Because resourceId is the entity id, the result is 0 or 1,
     * which works as an existence check.
     */
    int countByResourceId(String resourceId);

    /**
     * Returns the device, or null when no row has that resourceId.
     */
    Terminal findByResourceId(String resourceId);

    /**
     * Derived IN query: ids with no matching row are missing from the result rather than reported.
     */
    List<Terminal> findByResourceIdIn(String[] resourceIds);

    /**
     * Returns null unless the device's dataStatus equals the given value, for example '1' for the
     * live rows that other queries here select.
     */
    Terminal findByResourceIdAndDataStatus(String resourceId, String dataStatus);

    /**
     * Returns the device only when it also belongs to the given product, and null otherwise.
     */
    Terminal findByResourceIdAndSpecId(String resourceId, Long specId);

    /**
     * Returns the device only when it also belongs to the given customer, and null otherwise.
     */
    Terminal findByResourceIdAndCustomerId(String resourceId, Long customerId);

    /**
     * Devices of one product and customer whose name matches exactly.
     */
    List<Terminal> findBySpecIdAndCustomerIdAndResourceName(Long specId, Long customerId, String resourceName);

    /**
     * Same match as the previous method, but excluding one resourceId, so a device being edited
     * does not match itself.
     */
    List<Terminal> findBySpecIdAndCustomerIdAndResourceNameAndResourceIdNot(Long specId, Long customerId,
            String resourceName, String resourceId);

    /**
     * Single-result derived query: Spring Data throws IncorrectResultSizeDataAccessException when
     * more than one row matches.
     */
    Terminal findByTerminalSNAndIotAppTypeId(String terminalSN, Long iotAppTypeId);

    List<Terminal> findByTerminalSNAndDataStatus(String terminalSN, String dataStatus);

    /**
     * Devices of one product with this serial number.
     */
    List<Terminal> findBySpecIdAndTerminalSN(Long specId, String terminalSN);

    /**
     * Same serial-number match, excluding the given device.
     */
    List<Terminal> findBySpecIdAndTerminalSNAndResourceIdNot(Long specId, String terminalSN, String resourceId);

    /**
     * Single result: more than one device with this IMEI makes Spring Data throw instead of
     * choosing one.
     */
    Terminal findByImei(String imei);

    /**
     * Derives imei = ? and resourceId <> ?.
     */
    List<Terminal> findByImeiAndResourceIdNot(String imei, String resourceId);

    /**
     * Not and IsNot are the same Spring Data keyword, so this derives the same condition as the
     * method above.
     */
    List<Terminal> findByImeiAndResourceIdIsNot(String imei, String resourceId);

    List<Terminal> findByPositionId(Long positionId);

    List<Terminal> findByIotAppTypeId(Long iotAppTypeId);

    List<Terminal> findBySpecIdAndResourceState(Long specId, Long resourceState);

    /**
     * The derived count is returned as int.
     */
    int countBySpecId(Long specId);

    int countBySpecIdAndResourceState(Long specId, Long resourceState);

    /**
     * After is a strict greater-than, so a device created exactly at createDate is not counted.
     */
    int countBySpecIdAndCreateDateAfter(Long specId, Date createDate);

    /**
     * Number of devices of any of the given products in the given state.
     */
    @Query("select count(t) from Terminal t where t.specId in :specIds and t.resourceState = :resourceState")
    Long countBySpecIdAndResourceStateViaSQL(@Param("specIds") List<Long> specIds,
            @Param("resourceState") Long resourceState);

    /**
     * Single-product form of the list overload above, returning int instead of Long.
     */
    @Query("select count(t) from Terminal t where t.specId = :specId and t.resourceState = :resourceState")
    int countBySpecIdAndResourceStateViaSQL(@Param("specId") Long specId, @Param("resourceState") Long resourceState);

    /**
     * Counts devices in the given resourceState across every product.
     */
    @Query("select count(t) from Terminal t where t.resourceState = :resourceState")
    int countByResourceStateViaSQL(@Param("resourceState") Long resourceState);

    /**
     * Counts devices of one product in the given mgmtState.
     */
    @Query("select count(t) from Terminal t where t.specId = :specId and t.mgmtState = :mgmtState")
    int countBySpecIdAndMgmtStateViaSQL(@Param("specId") Long specId, @Param("mgmtState") Long mgmtState);

    /**
     * Counts devices in the given mgmtState across every product.
     */
    @Query("select count(t) from Terminal t where t.mgmtState = :mgmtState")
    int countByMgmtStateViaSQL(@Param("mgmtState") Long mgmtState);

    /**
     * Number of devices of the product; all devices when specId is null.
     */
    @Query("select count(t) from Terminal t where (:specId is null or t.specId = :specId)")
    int countBySpecIdViaSQL(@Param("specId") Long specId);

    /**
     * Number of devices of the product (all products when specId is null) created on the given
     * day, "yyyy-MM-dd".
     */
    @Query(value = "select count(1) from res_terminal where (:specId is null or SPEC_ID = :specId)"
            + " and DATE(CREATE_DATE) = :createDate", nativeQuery = true)
    int countBySpecIdAndCreateDateViaSQL(@Param("specId") Long specId, @Param("createDate") String createDate);

    /**
     * Reads only the name column and returns null when no device has that resourceId.
     */
    @Query("select t.resourceName from Terminal t where t.resourceId = :resourceId")
    String findResourceNameById(@Param("resourceId") String resourceId);

    /**
     * Deletes the devices and their characteristic values.
     */
    @Modifying
    @Transactional
    @Query(value = "delete t, c from res_terminal t left join res_terminal_cha c on c.RESOURCE_ID = t.RESOURCE_ID"
            + " where t.RESOURCE_ID in (:resourceIds)", nativeQuery = true)
    void deleteBatch(@Param("resourceIds") List<String> resourceIds);

    /**
     * Writes the editable columns of the given device (position, names, states, card-free
     * attributes) by its resourceId. Pass a fully loaded device: null fields are written as NULL.
     */
    @Modifying
    @Transactional
    @Query("update Terminal t set t.positionId = :#{#t.positionId}, t.resourceName = :#{#t.resourceName},"
            + " t.terminalSN = :#{#t.terminalSN}, t.specId = :#{#t.specId}, t.customerId = :#{#t.customerId},"
            + " t.mgmtState = :#{#t.mgmtState}, t.resourceState = :#{#t.resourceState}, t.imei = :#{#t.imei},"
            + " t.iotAppTypeId = :#{#t.iotAppTypeId}, t.opId = :#{#t.opId}, t.orgId = :#{#t.orgId},"
            + " t.validDate = :#{#t.validDate}, t.remarks = :#{#t.remarks}, t.ip = :#{#t.ip}, t.port = :#{#t.port}"
            + " where t.resourceId = :#{#t.resourceId}")
    int updateTerminal(@Param("t") Terminal terminal);

    /**
     * Moves the device to another owner: CREATE_OP_ID and CREATE_ORG_ID by resourceId.
     */
    @Modifying
    @Transactional
    @Query("update Terminal t set t.createOpId = :#{#t.createOpId}, t.createOrgId = :#{#t.createOrgId}"
            + " where t.resourceId = :#{#t.resourceId}")
    int updateTerminalCreateOpId(@Param("t") Terminal terminal);
}
