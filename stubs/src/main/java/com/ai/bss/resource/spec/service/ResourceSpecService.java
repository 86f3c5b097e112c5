// Stand-in for the platform's resource spec module: product look-ups and deletion over res_resource_spec and cb_spec.
package com.ai.bss.resource.spec.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import com.ai.abc.exception.BaseException;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.resource.spec.model.ResourceSpec;

/**
 * Products: res_resource_spec (device part) with cb_spec (name, creator, date); display texts come
 * from rb_cha_spec_val, device counts from res_terminal, warnings from cb_warn.
 */
@Service
public class ResourceSpecService {

    private static final Logger log = LoggerFactory.getLogger(ResourceSpecService.class);

    /**
     * Columns of one product with its display texts, in the order read by toDto. Every column has
     * its own alias: Hibernate reads native results by label, so a repeated label would repeat a value.
     */
    private static final String FULL_SELECT = "select rs.SPEC_ID specId, s.SPEC_NAME specName, rs.CATEGORY_ID categoryId, "
            + " rs.DEVICE_MODEL deviceModel, rs.PRODUCT_KEY productKey, rs.PHYSICAL_PROTOCOL physicalProtocol, "
            + " pv.CODE physicalProtocolCode, pv.DISPLAY_VALUE physicalProtocolDisplay, s.CREATE_DATE createDate, "
            + " rs.PRODUCT_STATUS productStatus, rs.RES_SPEC_TYPE resourceSpecType, tv.DISPLAY_VALUE resourceSpecTypeDisplay, "
            + " rs.ICON_URL iconUrl, "
            + " (select count(1) from res_terminal t where t.SPEC_ID = rs.SPEC_ID and t.DATA_STATUS = '1') terminalCount, "
            + " (select count(1) from res_terminal t1 join cb_warn w1 on w1.RESOURCE_ID = t1.RESOURCE_ID "
            + "   where t1.SPEC_ID = rs.SPEC_ID) warnNum, "
            + " (select count(1) from res_terminal t2 join cb_warn w2 on w2.RESOURCE_ID = t2.RESOURCE_ID "
            + "   where t2.SPEC_ID = rs.SPEC_ID and w2.IS_READ = '0') unReadNum "
            + " from res_resource_spec rs left join cb_spec s on rs.SPEC_ID = s.SPEC_ID "
            + " left join rb_cha_spec_val pv on rs.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID "
            + " left join rb_cha_spec_val tv on rs.RES_SPEC_TYPE = tv.CHA_SPEC_VAL_ID ";

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * The product entity, or null when the id is null or unknown.
     */
    @Transactional(readOnly = true)
    public ResourceSpec findResourceSpecSimpleBySpecId(Long specId) {
        if (specId == null) {
            return null;
        }
        return entityManager.find(ResourceSpec.class, specId);
    }

    /**
     * The product with its display texts, device count and warning counts; null when the id is null
     * or unknown.
     */
    @Transactional(readOnly = true)
    public ResourceSpecDto findResourceSpecFullBySpecId(Long specId) {
        if (specId == null) {
            return null;
        }
        Query query = entityManager.createNativeQuery(FULL_SELECT + " where rs.SPEC_ID = :specId");
        query.setParameter("specId", specId);
        List<?> rows = query.getResultList();
        if (rows.isEmpty()) {
            return null;
        }
        return toDto((Object[]) rows.get(0));
    }

    /**
     * Products (not templates) whose name contains specName (all when it is empty), newest first.
     * Never null.
     */
    @Transactional(readOnly = true)
    public List<ResourceSpecDto> findResourceSpecNotPage(String specName) {
        StringBuilder sql = new StringBuilder(FULL_SELECT);
        sql.append(" where (rs.IS_TEMPLATE is null or rs.IS_TEMPLATE <> '1') ");
        boolean byName = StringUtils.isNotEmpty(specName);
        if (byName) {
            sql.append(" and s.SPEC_NAME like :specName ");
        }
        sql.append(" order by s.CREATE_DATE desc, rs.SPEC_ID desc");
        Query query = entityManager.createNativeQuery(sql.toString());
        if (byName) {
            query.setParameter("specName", "%" + specName + "%");
        }
        List<?> rows = query.getResultList();
        List<ResourceSpecDto> result = new ArrayList<ResourceSpecDto>(rows.size());
        for (Object row : rows) {
            result.add(toDto((Object[]) row));
        }
        return result;
    }

    /**
     * Deletes the product: its rows in res_resource_spec and cb_spec. Devices are not checked here.
     */
    @Transactional
    public void deleteResourceSpec(Long specId) {
        if (specId == null) {
            throw new BaseException("10013", "specId(产品ID)不能为空");
        }
        // the entity may be held by this persistence context: let it go before the rows vanish
        ResourceSpec cached = entityManager.find(ResourceSpec.class, specId);
        if (cached != null) {
            entityManager.detach(cached);
        }
        int resourceSpecRows = entityManager.createNativeQuery("delete from res_resource_spec where SPEC_ID = :specId")
                .setParameter("specId", specId).executeUpdate();
        int specRows = entityManager.createNativeQuery("delete from cb_spec where SPEC_ID = :specId")
                .setParameter("specId", specId).executeUpdate();
        log.debug("deleteResourceSpec specId={} res_resource_spec={} cb_spec={}", specId, resourceSpecRows, specRows);
    }

    private static ResourceSpecDto toDto(Object[] r) {
        ResourceSpecDto dto = new ResourceSpecDto();
        dto.setSpecId(toLong(r[0]));
        dto.setSpecName((String) r[1]);
        dto.setCategoryId(toLong(r[2]));
        dto.setDeviceModel((String) r[3]);
        dto.setProductKey((String) r[4]);
        dto.setPhysicalProtocol(toLong(r[5]));
        dto.setPhysicalProtocolCode((String) r[6]);
        dto.setPhysicalProtocolDisplay((String) r[7]);
        Date createDate = (Date) r[8];
        dto.setCreateDate(createDate);
        dto.setCreateDateStr(createDate == null ? null
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(createDate));
        dto.setProductStatus((String) r[9]);
        dto.setProductStatusDisplay("1".equals(r[9]) ? "已发布" : "未发布");
        dto.setResourceSpecType(toLong(r[10]));
        dto.setResourceSpecTypeDisplay((String) r[11]);
        dto.setIconUrl((String) r[12]);
        dto.setTerminalCount(toInteger(r[13]));
        dto.setWarnNum(toInteger(r[14]));
        dto.setUnReadNum(toInteger(r[15]));
        return dto;
    }

    private static Long toLong(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    private static Integer toInteger(Object value) {
        return value == null ? null : ((Number) value).intValue();
    }
}
