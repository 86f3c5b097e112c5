/*
 * Builds the LwM2M object tree of a device from its product's definition rows and keeps a JSON
 * copy in Redis. findLwm2mTerminalOjbects loads the device, reads its product's rows with one
 * ordered native query, and groups them into objects, instances and resource definitions.
 * getLwm2mTerminalOjbectsCache returns the cached JSON when present and otherwise builds the tree
 * and stores it. clearLwm2mTerminalOjbectsCache removes the entry, so the next cached read
 * rebuilds it from the database.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.dto.Lwm2mResourceDto;
import com.ai.bss.terminal.dto.Lwm2mTerminalInfoDto;
import com.ai.bss.terminal.dto.Lwm2mTerminalInstanceDto;
import com.ai.bss.terminal.dto.Lwm2mTerminalObjectDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.TerminalLwm2mService;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * LwM2M objects of a device. The resource definitions belong to the device's product and are read
 * from res_spec_lwm2m_resource (SPEC_ID, OBJECT_ID, INSTANCE_ID, RESOURCE_ID, OPERATIONS). The
 * cache holds one fastjson JSON text per device under "Lwm2mTerminalObjects:" + resourceId.
 */
@Service
public class TerminalLwm2mServiceImpl implements TerminalLwm2mService {

    private static final Logger log = LoggerFactory.getLogger(TerminalLwm2mServiceImpl.class);

    /** Redis key prefix of the cached objects of a device. */
    private static final String CACHE_KEY_PREFIX = TerminalServiceImpl.LWM2M_TERMINAL_OBJECTS + ":";

    @Autowired
    TerminalRepository terminalRepository;

    @Autowired
    EntityManager entityManager;

    /**
     * Holds the JSON text written by getLwm2mTerminalOjbectsCache. Cached values are cast to
     * String when read, so anything stored under this prefix must be a string.
     */
    @Resource
    private RedisCacheUtil redisCacheUtil;

    /**
     * Objects -> instances -> resource definitions of the device's product, ordered by object,
     * instance and resource id. Every list and every operations text is non-null; a device whose
     * product has no LwM2M definitions gets an empty object list.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Lwm2mTerminalInfoDto findLwm2mTerminalOjbects(Lwm2mTerminalInfoDto lwm2mTerminalInfoDto) {
        // A null DTO or an empty deviceId is rejected with code 10013 before any database access.
        if (lwm2mTerminalInfoDto == null || StringUtils.isEmpty(lwm2mTerminalInfoDto.getDeviceId())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        String resourceId = lwm2mTerminalInfoDto.getDeviceId();
        Terminal terminal = terminalRepository.findByResourceId(resourceId);
        if (terminal == null) {
            // An unknown device raises 21101, and nothing is cached for it by the caching method.
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备"));
        }
        Lwm2mTerminalInfoDto result = new Lwm2mTerminalInfoDto();
        result.setDeviceId(resourceId);
        // A device without a product has no definitions to read, so the result carries only the
        // device id.
        if (terminal.getSpecId() == null) {
            return result;
        }

        // The ORDER BY is what makes the insertion-ordered maps below produce sorted objects,
        // instances and resources.
        Query query = entityManager.createNativeQuery(
                "select OBJECT_ID, INSTANCE_ID, RESOURCE_ID, OPERATIONS from res_spec_lwm2m_resource "
                        + " where SPEC_ID = :specId order by OBJECT_ID, INSTANCE_ID, RESOURCE_ID");
        query.setParameter("specId", terminal.getSpecId());
        // Each row holds four columns: object id, instance id, resource id and operations.
        List<Object[]> rows = query.getResultList();

        Map<Integer, Lwm2mTerminalObjectDto> objects = new LinkedHashMap<Integer, Lwm2mTerminalObjectDto>();
        // Instances are keyed by object and instance together because instance ids repeat across
        // objects. For example, rows 3/0/1 and 3303/0/5700 give two separate instance 0 entries.
        Map<String, Lwm2mTerminalInstanceDto> instances = new LinkedHashMap<String, Lwm2mTerminalInstanceDto>();
        for (Object[] row : rows) {
            Integer objectId = toInteger(row[0]);
            Integer instanceId = toInteger(row[1]);
            Integer resId = toInteger(row[2]);
            // A row with any null id cannot be placed in the tree, so it is logged and skipped.
            if (objectId == null || instanceId == null || resId == null) {
                log.warn("skipping incomplete LwM2M definition of spec {}: {}/{}/{}", terminal.getSpecId(),
                        objectId, instanceId, resId);
                continue;
            }
            Lwm2mTerminalObjectDto object = objects.get(objectId);
            if (object == null) {
                object = new Lwm2mTerminalObjectDto();
                object.setObjectId(objectId);
                object.setInstanceList(new ArrayList<Lwm2mTerminalInstanceDto>());
                objects.put(objectId, object);
            }
            // For object 3 and instance 0 the key is "3/0".
            String instanceKey = objectId + "/" + instanceId;
            Lwm2mTerminalInstanceDto instance = instances.get(instanceKey);
            if (instance == null) {
                instance = new Lwm2mTerminalInstanceDto();
                instance.setInstanceId(instanceId);
                instance.setResourcedefs(new ArrayList<Lwm2mResourceDto>());
                instances.put(instanceKey, instance);
                // A new instance is attached to its object only once, when first seen, and later
                // rows reuse it.
                object.getInstanceList().add(instance);
            }
            Lwm2mResourceDto resource = new Lwm2mResourceDto();
            resource.setId(resId);
            // Null operations become "" and other values are trimmed, so " RW " becomes "RW".
            resource.setOperations(row[3] == null ? "" : String.valueOf(row[3]).trim());
            instance.getResourcedefs().add(resource);
        }
        // Objects come out in first-seen order, which is ascending object id because of the
        // query's ordering.
        result.setLwm2mTerminalObjectList(new ArrayList<Lwm2mTerminalObjectDto>(objects.values()));
        return result;
    }

    private static Integer toInteger(Object value) {
        // Native numeric columns arrive as some Number subtype depending on the driver, and
        // intValue narrows any of them. A non-numeric column value would throw ClassCastException.
        return value == null ? null : ((Number) value).intValue();
    }

    /**
     * The cached objects of the device; when absent they are built with
     * findLwm2mTerminalOjbects and stored.
     */
    @Override
    public Lwm2mTerminalInfoDto getLwm2mTerminalOjbectsCache(String resourceId) {
        // An empty id is rejected before the key is built, so no key is ever just the prefix.
        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        String key = CACHE_KEY_PREFIX + resourceId;
        Object cached = redisCacheUtil.getValueByKey(key);
        if (cached != null) {
            // The cached value is the fastjson text written below, parsed back into a fresh DTO on
            // every hit.
            return JSON.parseObject((String) cached, Lwm2mTerminalInfoDto.class);
        }
        Lwm2mTerminalInfoDto query = new Lwm2mTerminalInfoDto();
        query.setDeviceId(resourceId);
        // Exceptions from the build, such as an unknown device, propagate before anything is
        // stored.
        Lwm2mTerminalInfoDto result = findLwm2mTerminalOjbects(query);
        // Even an empty tree is stored, so a device whose product has no definitions is served
        // from cache afterwards too.
        redisCacheUtil.setValueByKey(key, JSON.toJSONString(result));
        return result;
    }

    /**
     * Drops the cached objects of the device (RedisCacheUtil deletes a key set to null).
     */
    @Override
    public void clearLwm2mTerminalOjbectsCache(String resourceId) {
        // An empty id is a silent no-op rather than an error.
        if (StringUtils.isEmpty(resourceId)) {
            return;
        }
        redisCacheUtil.setValueByKey(CACHE_KEY_PREFIX + resourceId, null);
    }
}
