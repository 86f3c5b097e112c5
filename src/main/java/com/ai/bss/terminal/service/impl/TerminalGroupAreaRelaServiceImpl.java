/*
 * Manages the links that place terminals into an area group. Creation saves one
 * TerminalGroupAreaRelation per comma-separated terminal ID, and deletion removes a link by its
 * ID. Listing runs a native SQL query that joins each link to its terminal and spec, limits rows
 * to the resource and organization IDs held by the session user, and maps the columns by alias
 * onto TerminalGroupAreaRespDto. When a PageInfo is given, the same SQL is wrapped in a count
 * query whose result is stored back into that PageInfo.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.constant.GroupAreaConsts;
import com.ai.bss.terminal.dto.CreateTerminalGroupAreaRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupAreaRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupAreaRespDto;
import com.ai.bss.terminal.model.TerminalGroupAreaRelation;
import com.ai.bss.terminal.repository.TerminalGroupAreaRelaRepository;
import com.ai.bss.terminal.service.TerminalGroupAreaRelaService;

import java.util.List;
import java.util.Optional;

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

@Service
public class TerminalGroupAreaRelaServiceImpl implements TerminalGroupAreaRelaService {
    private static final Logger log = LoggerFactory.getLogger(TerminalGroupAreaRelaServiceImpl.class);
    @Autowired
    TerminalGroupAreaRelaRepository terminalGroupAreaRelaRepository;
    @Autowired
    EntityManager entityManager;
    @Override
    public void createTerminalGroupAreaRelation(CreateTerminalGroupAreaRelaDto createTerminalGroupAreaRelaDto){
       // The checks run in order: null DTO, then missing group ID, then empty terminal ID string.
       // Each throws code 10013 with its own message.
       if(createTerminalGroupAreaRelaDto==null){
           throw new BaseException("10013","区域对象不能为空");
       } else if(createTerminalGroupAreaRelaDto.getGroupId()==null){
           throw new BaseException("10013",GroupAreaConsts.PARAM_RELATION_GROUP_ID_IS_NULL);
       }else if(StringUtils.isEmpty(createTerminalGroupAreaRelaDto.getTerminalIds())){
           throw new BaseException("10013",GroupAreaConsts.PARAM_RELATION_TERMINAL_ID_IS_NULL);
       }

       String terminalIds = createTerminalGroupAreaRelaDto.getTerminalIds();
       // For example, "a,b,c" gives three saves with the same group ID. String.split drops
       // trailing empty pieces ("a,b," gives 2) but keeps inner ones ("a,,b" gives an empty ID).
       // IDs are not trimmed, and neither duplicates nor existing links are checked.
       String[] terminalIdArr = terminalIds.split(",");
        for (String terminalId : terminalIdArr) {
       	TerminalGroupAreaRelation terminalGroupAreaRelation = new TerminalGroupAreaRelation();
       	terminalGroupAreaRelation.setGroupId(createTerminalGroupAreaRelaDto.getGroupId());
       	terminalGroupAreaRelation.setTerminalId(terminalId);
       	this.terminalGroupAreaRelaRepository.save(terminalGroupAreaRelation);
		}

    }
    @Override
    public boolean deleteTerminalGroupAreaRelation(Long terminalGroupAreaId){
       if(terminalGroupAreaId==null){
           throw new BaseException("10013","区域标识不能为空");
       }
       // Returns true whether or not the relation existed, so the caller cannot tell a missing ID
       // from a deleted one.
       Optional<TerminalGroupAreaRelation> optional = terminalGroupAreaRelaRepository.findById(terminalGroupAreaId);
       if(optional.isPresent()){
           terminalGroupAreaRelaRepository.deleteById(terminalGroupAreaId);
       }
        return true;
    }
    @Override
    public List<TerminalGroupAreaRespDto> queryTerminalGroupAreaRelation(TerminalGroupAreaRelaDto terminalGroupAreaRelaDto,PageInfo page){
       // The group ID is required here, even though the SQL builder below treats it as an optional
       // filter.
       Long groupId = terminalGroupAreaRelaDto.getGroupId();
       if(groupId==null){
           throw new BaseException("10013",GroupAreaConsts.PARAM_RELATION_GROUP_ID_IS_NULL);
       }
        return this.getTerminalGroupAreaRelation(terminalGroupAreaRelaDto,page);
    }

    private List<TerminalGroupAreaRespDto> getTerminalGroupAreaRelation(TerminalGroupAreaRelaDto terminalGroupAreaRelaDto,PageInfo page){
        CheckSqlInjection.checkObject(terminalGroupAreaRelaDto);
        IotSecSessionUser iotSecSessionUser = null;
        // Any failure while reading the session user aborts the query with a BaseException. A null
        // user instead leaves out the permission filter below.
        try {
            iotSecSessionUser = IotSessionManager.getInstance()
                    .getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }

        // These column aliases must match both the addScalar names and the
        // TerminalGroupAreaRespDto property names used by aliasToBean.
        StringBuilder sqlValue = new StringBuilder("SELECT a.terminal_group_id terminalGroupId," +
                "a.group_id groupId,b.resource_id resourceId,b.resource_name resourceName,c.spec_id specId,c.spec_name specName ");
        StringBuilder sqlFrom = new StringBuilder(" FROM res_terminal_group_area_rel a LEFT JOIN res_terminal b ON a.terminal_id=b.resource_id ")
        .append("LEFT JOIN cb_spec c ON b.spec_id=c.spec_id ");
        // "where 1=1" lets every later condition be appended the same way, as " and ...".
        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
       if(terminalGroupAreaRelaDto.getGroupId()!=null){
           sqlParam.append(" and a.group_id = ").append(terminalGroupAreaRelaDto.getGroupId());
       }
       String terminalName = terminalGroupAreaRelaDto.getTerminalName();
       // The name filter is a prefix match: a name "cam" is bound as "cam%" further down.
       if(terminalName!=null){
           // bound as a parameter to keep the name out of the SQL text
           sqlParam.append(" and b.resource_name like :terminalName");
       }

        StringBuilder sqlDevice = new StringBuilder("");
        StringBuilder sqlOrg = new StringBuilder("");

        // Each permission list is comma-joined into an IN clause. For example, privObject entries
        // r1 and r2 give " b.RESOURCE_ID in ( r1,r2)".
        if(iotSecSessionUser!=null) {
            if (iotSecSessionUser.getPrivObject() != null
                    && iotSecSessionUser.getPrivObject().size() != 0) {
                String ids = "";

                for (String  resId : iotSecSessionUser.getPrivObject()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids = ids + "," + resId;
                    }
                }

                sqlDevice.append(" b.RESOURCE_ID  in ( ").append(ids).append(")");
            }

            if (iotSecSessionUser.getPrivOrg() != null
                    && iotSecSessionUser.getPrivOrg().size() != 0) {
                String ids = "";

                for (String  orgId : iotSecSessionUser.getPrivOrg()) {
                    if (ids.equals("")) {
                        ids = orgId + "";
                    } else {
                        ids = ids + "," + orgId;
                    }
                }

                sqlOrg.append(" b.ORG_ID  in ( ").append(ids).append(")");
            }

        }
        // If only one of the two clauses was built, it is used alone. If both were built, a row
        // matches either one (device OR org). If neither was built, no permission condition is
        // added.
        if (sqlDevice.toString().equals("") || sqlOrg.toString().equals("")) {
            if (!sqlDevice.toString().equals("")) {
                sqlParam.append(" and (").append(sqlDevice).append(")");
            } else if (!sqlOrg.toString().equals("")) {
                sqlParam.append(" and (").append(sqlOrg).append(")");
            }
        } else {
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }
        // The ORDER BY is part of sqlStr, so the count query also wraps this ordered text as its
        // subquery.
        sqlParam.append(" order by a.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();

        Query query = entityManager.createNativeQuery(sqlStr);
        // Unwrapping to Hibernate's SQLQuery declares a type for each of the six aliases, so
        // aliasToBean can fill the Long and String fields of the result DTO.
        query.unwrap(SQLQuery.class).addScalar("terminalGroupId", StandardBasicTypes.LONG)
               .addScalar("groupId", StandardBasicTypes.LONG).addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalGroupAreaRespDto.class));
        if (terminalName != null) {
            query.setParameter("terminalName", terminalName + "%");
        }

        if (page!=null) {
            // Page numbers start at zero here: with pageSize 20 and pageNumber 2, reading starts
            // at offset 40 and returns at most 20 rows.
            query.setFirstResult(page.getPageSize()* page.getPageNumber());
            query.setMaxResults(page.getPageSize());
            // The total comes from a separate count query over the same SQL text and name
            // parameter, and it is written into the caller's PageInfo.
            page.setTotalNumber(count(sqlStr, terminalName));
        }
        List<TerminalGroupAreaRespDto> respDto = query.getResultList();
        log.debug("getTerminalGroupAreaRelation respDto={}",respDto);
        return respDto;
    }

    private Long count(String sqlStr, String terminalName) {
        // The whole list SQL becomes the derived table t1. Because this is a new query, the
        // terminalName parameter has to be bound again below.
        Query query = entityManager.createNativeQuery("select count(1) num from (" +sqlStr+") t1");

        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        if (terminalName != null) {
            query.setParameter("terminalName", terminalName + "%");
        }

        // The cast to Long holds because num was declared as a LONG scalar above.
        return (Long)query.getSingleResult();
    }
}
