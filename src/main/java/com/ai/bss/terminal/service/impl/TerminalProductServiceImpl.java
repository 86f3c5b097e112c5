/*
 * Serves product (resource spec) data for the terminal module. The paged list is one native MySQL
 * statement assembled from select, from and where parts. Its named parameters are collected in a
 * map that is bound both to the page query and to a wrapping count query. Rows are mapped onto
 * ResourceSpecDto through Hibernate scalars. Single look-ups and deletion check their arguments
 * and then delegate to ResourceSpecService, with deletion first asking TerminalService how many
 * devices use the product. Message parsing merges the output parameters of message specs into
 * field maps keyed by code, each carrying the value type from CharacteristicSpecService.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.abc.metadata.model.AiMetaData;
import com.ai.bss.characteristic.spec.model.CharacteristicSpec;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecService;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.resource.spec.dto.CharacteristicSpecDto;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.resource.spec.dto.TerminalMessageSpecDto;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.ResourceSpecModelService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.dto.TerminalMessageParsingDto;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.service.TerminalProductService;
import com.ai.bss.terminal.service.TerminalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Products of the terminal module: the paged product list (same query shape as the app view's
 * product list), single look-ups, deletion and the parse metadata of a product's messages.
 */
@Service
public class TerminalProductServiceImpl implements TerminalProductService {

    private static final Logger log = LoggerFactory.getLogger(TerminalProductServiceImpl.class);

    @Autowired
    TerminalService terminalService;

    @Autowired
    ResourceSpecService resourceSpecService;

    @Autowired
    ResourceSpecModelService resourceSpecModelService;

    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;

    @Autowired
    CharacteristicSpecService characteristicSpecService;

    /**
     * Runs the native list and count queries and the JPQL message-spec query.
     */
    @Autowired
    EntityManager entityManager;

    /**
     * Products (not templates) filtered by specIdOrName (id equal when numeric, or name contains)
     * and resourceSpecType; a non-admin sees only products created by themselves or their org.
     * Newest first. With a page: offset pageSize*pageNumber (0-based) and the total written into
     * the page. Never null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<ResourceSpecDto> findResourceSpecBySpecIdOrName(ResourceSpecDto resourceSpecDto, PageInfo page) {
        // Each alias must equal a ResourceSpecDto property name and a scalar declared below,
        // because aliasToBean sets properties by alias.
        StringBuilder sqlValue = new StringBuilder(
                " select rs.SPEC_ID specId,s.SPEC_NAME specName,rs.CATEGORY_ID categoryId, rs.DEVICE_MODEL deviceModel,rs.PRODUCT_KEY productKey, ");
        sqlValue.append(
                " rs.PHYSICAL_PROTOCOL physicalProtocol, pv.CODE physicalProtocolCode, pv.DISPLAY_VALUE physicalProtocolDisplay,s.CREATE_DATE createDate, DATE_FORMAT(s.CREATE_DATE, '%Y-%m-%d %H:%i:%s') createDateStr, ");
        sqlValue.append(
                " rs.PRODUCT_STATUS productStatus, rs.RES_SPEC_TYPE resourceSpecType,tv.DISPLAY_VALUE resourceSpecTypeDisplay ,rs.ICON_URL iconUrl, ");
        // Status '1' is shown as published; any other value, including NULL, is shown as
        // unpublished.
        sqlValue.append(
                " CASE rs.PRODUCT_STATUS WHEN '1' THEN '已发布' ELSE '未发布' END productStatusDisplay, ");
        // Because the subqueries are left-joined, a product with no devices or no warnings gets
        // NULL counts here, not 0.
        sqlValue.append(" t.terminalCount, w.warn_num warnNum, w.not_read_num unReadNum ");
        StringBuilder sqlFrom = new StringBuilder(
                " from res_resource_spec rs left join cb_spec s on rs.SPEC_ID = s.SPEC_ID ");
        sqlFrom.append(" left join rb_cha_spec_val pv on rs.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID ");
        sqlFrom.append(" left join rb_cha_spec_val tv on rs.RES_SPEC_TYPE = tv.CHA_SPEC_VAL_ID ");
        // Counts only live devices (DATA_STATUS '1') per product.
        sqlFrom.append(" left join (select SPEC_ID, count(RESOURCE_ID) as terminalCount from res_terminal ");
        sqlFrom.append("   where DATA_STATUS = '1' group by SPEC_ID) t on rs.SPEC_ID = t.SPEC_ID ");
        // The warning subquery counts warnings of every device of the product, whatever its data
        // status. not_read_num counts only rows with IS_READ = '0', because the IF yields NULL
        // otherwise and NULL IS_READ is not counted either. For IS_READ values '0', '1', '0' and
        // NULL it gives warn_num 4 and not_read_num 2.
        sqlFrom.append(" left join (select t1.SPEC_ID, count(w1.WARN_ID) warn_num, count(if(w1.IS_READ != '0', null, w1.IS_READ)) not_read_num ");
        sqlFrom.append("   from res_terminal t1 join cb_warn w1 on w1.RESOURCE_ID = t1.RESOURCE_ID ");
        sqlFrom.append("   group by t1.SPEC_ID) w on w.SPEC_ID = rs.SPEC_ID ");

        // Templates are excluded whether IS_TEMPLATE is NULL or anything other than '1'. The 1=1
        // lets each later filter start with "and".
        StringBuilder sqlParam = new StringBuilder(" where 1=1 and (rs.IS_TEMPLATE is null or rs.IS_TEMPLATE <> '1') ");
        Map<String, Object> params = new HashMap<String, Object>();
        if (resourceSpecDto != null) {
            // 可根据产品id或者产品名称模糊查询
            String specIdOrName = resourceSpecDto.getSpecIdOrName();
            if (!StringUtils.isEmpty(specIdOrName)) {
                specIdOrName = specIdOrName.trim();
                // Numeric text matches by id or by name. For example, "123" gives SPEC_ID = 123 or
                // name like %123%, while "abc" searches names only. Any % or _ typed by the user
                // acts as a LIKE wildcard.
                Long specIdValue = parseLong(specIdOrName);
                if (specIdValue != null) {
                    sqlParam.append(" and (rs.SPEC_ID = :specIdValue or s.SPEC_NAME like :specNameLike) ");
                    params.put("specIdValue", specIdValue);
                } else {
                    sqlParam.append(" and s.SPEC_NAME like :specNameLike ");
                }
                params.put("specNameLike", "%" + specIdOrName + "%");
            }
            // 根据资源类型
            if (resourceSpecDto.getResourceSpecType() != null) {
                sqlParam.append(" and rs.RES_SPEC_TYPE = :resourceSpecType ");
                params.put("resourceSpecType", resourceSpecDto.getResourceSpecType());
            }
        }
        // 用户权限：非管理员只能看到自己或本组织创建的产品
        IotSecSessionUser iotSecSessionUser = currentUser();
        // Without a session user, or for an admin, no owner filter is added.
        if (iotSecSessionUser != null && !iotSecSessionUser.getIsAdmin()) {
            String userId = iotSecSessionUser.getUserId();
            String orgId = iotSecSessionUser.getOrgId();
            log.debug("findResourceSpecBySpecIdOrName userId={}, orgId={}", userId, orgId);
            // With both ids set, a product created by the user or by anyone in their org is
            // visible. A non-admin with an empty userId gets no owner filter at all.
            if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(orgId)) {
                sqlParam.append(" and (s.CREATE_OP_ID = :userId or s.CREATE_ORG_ID = :orgId) ");
                params.put("userId", userId);
                params.put("orgId", orgId);
            } else if (!StringUtils.isEmpty(userId)) {
                sqlParam.append(" and s.CREATE_OP_ID = :userId ");
                params.put("userId", userId);
            }
        }
        // SPEC_ID breaks ties between equal create dates, so pages stay stable.
        sqlParam.append(" order by s.CREATE_DATE desc, rs.SPEC_ID desc ");
        // sqlValue is extended in place; sqlStr is the complete unpaged statement that the count
        // query reuses.
        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        log.debug("findResourceSpecBySpecIdOrName sqlStr={}", sqlStr);

        Query query = entityManager.createNativeQuery(sqlStr);
        // Unwrapping to Hibernate's SQLQuery declares each column's type for aliasToBean. For
        // example, createDate is TIMESTAMP and the counts are INTEGER, which must match the DTO's
        // setter types.
        query.unwrap(SQLQuery.class).addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING).addScalar("categoryId", StandardBasicTypes.LONG)
                .addScalar("deviceModel", StandardBasicTypes.STRING).addScalar("productKey", StandardBasicTypes.STRING)
                .addScalar("physicalProtocol", StandardBasicTypes.LONG)
                .addScalar("physicalProtocolCode", StandardBasicTypes.STRING)
                .addScalar("physicalProtocolDisplay", StandardBasicTypes.STRING)
                .addScalar("createDate", StandardBasicTypes.TIMESTAMP)
                .addScalar("createDateStr", StandardBasicTypes.STRING)
                .addScalar("productStatus", StandardBasicTypes.STRING)
                .addScalar("resourceSpecType", StandardBasicTypes.LONG)
                .addScalar("resourceSpecTypeDisplay", StandardBasicTypes.STRING)
                .addScalar("iconUrl", StandardBasicTypes.STRING)
                .addScalar("productStatusDisplay", StandardBasicTypes.STRING)
                .addScalar("terminalCount", StandardBasicTypes.INTEGER)
                .addScalar("warnNum", StandardBasicTypes.INTEGER)
                .addScalar("unReadNum", StandardBasicTypes.INTEGER)
                .setResultTransformer(Transformers.aliasToBean(ResourceSpecDto.class));
        // Every map key must appear as a placeholder in sqlStr, because binding a name the query
        // lacks throws IllegalArgumentException.
        setParameters(query, params);
        if (page != null) {
            // A page size of 0 or less falls back to 10, and a negative page number becomes 0. For
            // example, size 20 and page 2 give firstResult 40, which returns rows 41 to 60.
            int pageSize = page.getPageSize() > 0 ? page.getPageSize() : 10;
            int pageNumber = Math.max(page.getPageNumber(), 0);
            query.setFirstResult(pageSize * pageNumber);
            query.setMaxResults(pageSize);
            // 计算总记录数
            page.setTotalNumber(count(sqlStr, params));
        }
        // The count runs before the page query, using the same parameter map.
        List<ResourceSpecDto> list = query.getResultList();
        // The result is copied into a new ArrayList, and an empty list is returned instead of
        // null.
        return list == null ? new ArrayList<ResourceSpecDto>() : new ArrayList<ResourceSpecDto>(list);
    }

    private Long count(String sqlStr, Map<String, Object> params) {
        // Wraps the full statement, ORDER BY included, as a derived table, so the total matches
        // every filter of the list.
        Query query = entityManager.createNativeQuery("select count(1) num from (" + sqlStr + ") t1");
        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        setParameters(query, params);
        // The cast is valid because num is declared as a LONG scalar.
        Long total = (Long) query.getSingleResult();
        return total == null ? 0L : total;
    }

    private void setParameters(Query query, Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
    }

    private static Long parseLong(String text) {
        // Only 1 to 18 digits are accepted, so Long.valueOf cannot overflow. Signs, spaces,
        // letters and 19 or more digits fall back to a name-only search. "0123" parses as 123.
        if (!text.matches("\\d{1,18}")) {
            return null;
        }
        return Long.valueOf(text);
    }

    /**
     * Returns null when the session cannot be read, which the list treats the same as having no
     * user.
     */
    private IotSecSessionUser currentUser() {
        try {
            return IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            return null;
        }
    }

    @Override
    public ResourceSpecDto findResourceSpec(Long specId) {
        if (specId == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("产品ID"));
        }
        // Returns the full product view; both a missing id and an unknown product raise code
        // 10013.
        ResourceSpecDto resourceSpecDto = resourceSpecService.findResourceSpecFullBySpecId(specId);
        if (resourceSpecDto == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotExist("产品"));
        }
        return resourceSpecDto;
    }

    @Override
    public List<ResourceSpecDto> findResourceSpecAllNotPage(String specName) {
        // Delegates directly, with none of the owner filtering that the paged list applies.
        return resourceSpecService.findResourceSpecNotPage(specName);
    }

    /**
     * Refuses when the id is missing, the product is unknown or any device still uses it.
     */
    @Override
    public void deleteResourceSpec(ResourceSpecDto resourceSpecDto) {
        if (resourceSpecDto == null || resourceSpecDto.getSpecId() == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("产品ID"));
        }
        Long specId = resourceSpecDto.getSpecId();
        // Checks existence first, so an unknown id is reported as missing rather than as having no
        // devices.
        if (resourceSpecService.findResourceSpecSimpleBySpecId(specId) == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotExist("产品"));
        }
        // Any device count above 0 blocks deletion, and the message states the count, for example
        // 3 devices.
        int terminalCount = terminalService.countBySpecId(specId);
        if (terminalCount > 0) {
            throw new BaseException("21201", "该产品下还有" + terminalCount + "个设备，请先删除设备！");
        }
        // Deletion runs only after both checks pass.
        resourceSpecService.deleteResourceSpec(specId);
    }

    /**
     * With a messageTopic: the product's message spec of that topic (its name, topic and output
     * parameters). Without one: the product's name and the output parameters of all its message
     * specs that have a topic (each code once). Throws when specId is missing, the product is
     * unknown or it has no (matching) message spec.
     */
    @Override
    public AiMetaData findTerminalMessageParsing(TerminalMessageParsingDto terminalMessageParsingDto) {
        if (terminalMessageParsingDto == null || terminalMessageParsingDto.getSpecId() == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("产品ID"));
        }
        Long specId = terminalMessageParsingDto.getSpecId();
        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(specId);
        if (resourceSpec == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotExist("产品"));
        }
        String messageTopic = terminalMessageParsingDto.getMessageTopic();

        AiMetaData aiMetaData = new AiMetaData();
        Map<String, Map<String, String>> fields = new LinkedHashMap<String, Map<String, String>>();
        if (!StringUtils.isEmpty(messageTopic)) {
            // With a topic, exactly that message spec of the product is used, and a missing one
            // raises 10013.
            TerminalMessageSpec messageSpec = terminalMessageSpecService
                    .findByMessageTopicAndResoureSpecId(messageTopic, specId);
            if (messageSpec == null) {
                throw new BaseException("10013", "该产品没有消息主题为" + messageTopic + "的消息定义！");
            }
            aiMetaData.setName(messageSpec.getSpecName());
            aiMetaData.setMessageTopic(messageSpec.getMessageTopic());
            addFields(fields, messageSpec);
        } else {
            // Specs with a NULL or empty topic are skipped. Ordering by specId means that when
            // codes repeat, the field comes from the spec with the lowest id.
            List<TerminalMessageSpec> messageSpecs = entityManager.createQuery(
                    "select m from TerminalMessageSpec m where m.resourceSpecId = :specId "
                            + " and m.messageTopic is not null and m.messageTopic <> '' order by m.specId",
                    TerminalMessageSpec.class)
                    .setParameter("specId", specId)
                    .getResultList();
            if (messageSpecs.isEmpty()) {
                throw new BaseException("10013", "该产品没有消息定义！");
            }
            aiMetaData.setName(resourceSpec.getSpecName());
            // A topic is reported only when exactly one spec matched; with several specs it stays
            // unset.
            if (messageSpecs.size() == 1) {
                aiMetaData.setMessageTopic(messageSpecs.get(0).getMessageTopic());
            }
            for (TerminalMessageSpec messageSpec : messageSpecs) {
                addFields(fields, messageSpec);
            }
        }
        // Fields keep their insertion order: spec order first, then parameter order within each
        // spec.
        aiMetaData.setFields(new ArrayList<Map<String, String>>(fields.values()));
        return aiMetaData;
    }

    /**
     * Adds the output parameters of the message spec, keyed by code (first one wins).
     */
    private void addFields(Map<String, Map<String, String>> fields, TerminalMessageSpec messageSpec) {
        // Each spec is loaded again as a DTO to get its output parameters; a missing DTO or
        // parameter list adds nothing.
        TerminalMessageSpecDto messageSpecDto = resourceSpecModelService.findTerminalMessageSpecDto(messageSpec.getSpecId());
        if (messageSpecDto == null || messageSpecDto.getEventOutputParams() == null) {
            return;
        }
        for (CharacteristicSpecDto param : messageSpecDto.getEventOutputParams()) {
            // Null parameters, null codes and codes already present are skipped, so the first spec
            // to define a code wins.
            if (param == null || param.getCharSpecCode() == null || fields.containsKey(param.getCharSpecCode())) {
                continue;
            }
            // One characteristic look-up is made per new field, only to read its value type.
            CharacteristicSpec characteristicSpec = characteristicSpecService
                    .findCharacteristicSpecByCharSpecId(param.getCharSpecId());
            Map<String, String> field = new LinkedHashMap<String, String>();
            field.put("code", param.getCharSpecCode());
            field.put("name", param.getCharSpecName());
            // valueType is NULL when the characteristic spec cannot be found.
            field.put("valueType", characteristicSpec == null ? null : characteristicSpec.getValueType());
            fields.put(param.getCharSpecCode(), field);
        }
    }
}
