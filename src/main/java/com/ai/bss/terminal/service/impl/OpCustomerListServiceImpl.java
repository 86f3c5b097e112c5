package com.ai.bss.terminal.service.impl;

import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.service.OpCustomerListService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Whether the signed-in operator may act on the devices of a customer.
 */
@Service
public class OpCustomerListServiceImpl implements OpCustomerListService {

    private static final Logger log = LoggerFactory.getLogger(OpCustomerListServiceImpl.class);

    @Autowired
    EntityManager entityManager;

    /**
     * The code decides device visibility per operator (TerminalServiceImpl's lists): an admin sees
     * everything; a non-admin sees the devices they or their org created (CREATE_OP_ID /
     * CREATE_ORG_ID), the devices granted to them (privObject, by RESOURCE_ID) and the devices of
     * granted orgs (privOrg, by ORG_ID). The callers only know the device's customer (CUST_ID), so
     * the customer counts as the operator's when at least one live device (DATA_STATUS '1') of
     * that customer is visible to the operator by that same rule.
     * <p>
     * True as well when customerId is null (devices added through the app have no customer), when
     * nobody is signed in (no session user) and for an admin.
     */
    @Override
    public boolean customerHasPermissions(Long customerId) {
        if (customerId == null) {
            return true;
        }
        IotSecSessionUser user = null;
        try {
            user = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
        }
        if (user == null || user.getIsAdmin()) {
            return true;
        }

        List<String> conditions = new ArrayList<String>();
        Map<String, Object> params = new HashMap<String, Object>();
        if (!StringUtils.isEmpty(user.getUserId())) {
            conditions.add("t.CREATE_OP_ID = :userId");
            params.put("userId", user.getUserId());
        }
        if (!StringUtils.isEmpty(user.getOrgId())) {
            conditions.add("t.CREATE_ORG_ID = :orgId");
            params.put("orgId", user.getOrgId());
        }
        List<String> privObject = nonEmpty(user.getPrivObject());
        if (!privObject.isEmpty()) {
            conditions.add("t.RESOURCE_ID in (:privObject)");
            params.put("privObject", privObject);
        }
        List<String> privOrg = nonEmpty(user.getPrivOrg());
        if (!privOrg.isEmpty()) {
            conditions.add("t.ORG_ID in (:privOrg)");
            params.put("privOrg", privOrg);
        }
        if (conditions.isEmpty()) {
            return false;
        }

        StringBuilder sql = new StringBuilder(
                "select count(1) from res_terminal t where t.CUST_ID = :customerId and t.DATA_STATUS = '1' and (");
        for (int i = 0; i < conditions.size(); i++) {
            if (i > 0) {
                sql.append(" or ");
            }
            sql.append(conditions.get(i));
        }
        sql.append(")");
        Query query = entityManager.createNativeQuery(sql.toString());
        query.setParameter("customerId", customerId);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        Object count = query.getSingleResult();
        long visible = count instanceof Number ? ((Number) count).longValue()
                : new BigInteger(String.valueOf(count)).longValue();
        log.debug("customerHasPermissions customerId={}, userId={}, visible devices={}", customerId,
                user.getUserId(), visible);
        return visible > 0;
    }

    private static List<String> nonEmpty(List<String> values) {
        List<String> result = new ArrayList<String>();
        if (values == null) {
            return result;
        }
        for (String value : values) {
            if (!StringUtils.isEmpty(value) && !value.trim().isEmpty()) {
                result.add(value.trim());
            }
        }
        return result;
    }
}
