/*
 * Links terminals to groups and lists a group's terminals with their specs. Creation turns a
 * comma-separated id list into one saved relation per entry, and deletion removes one relation by
 * its key when it exists. Listing builds a native SQL statement that joins relations to terminals
 * and specs and filters by group, by terminal-name prefix and by the resource and org ids held by
 * the session user. Rows are mapped onto TerminalGroupRespDto. When a page is given, the same SQL
 * text is wrapped in a count query to fill in the page's total.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.dto.CreateTerminalGroupRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupRelaDto;
import com.ai.bss.terminal.dto.TerminalGroupRespDto;
import com.ai.bss.terminal.model.TerminalGroupRelation;
import com.ai.bss.terminal.repository.TerminalGroupRelaRepository;
import com.ai.bss.terminal.service.TerminalGroupRelaService;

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
public class TerminalGroupRelaServiceImpl implements TerminalGroupRelaService {

    private static final Logger log = LoggerFactory.getLogger(TerminalGroupRelaServiceImpl.class);

    @Autowired
    TerminalGroupRelaRepository terminalGroupRelaRepository;

    @Autowired
    EntityManager entityManager;

    @Override
    public void createTerminalGroupRelation(CreateTerminalGroupRelaDto createTerminalGroupRelaDto) {
        if (createTerminalGroupRelaDto == null) {
            throw new BaseException("10013", "分组对象不能为空");
        }
        if (createTerminalGroupRelaDto.getGroupId() == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }
        if(StringUtils.isEmpty(createTerminalGroupRelaDto.getTerminalIds())){
            throw new BaseException("10013", "设备标识不能为空");
        }
        String terminalIds = createTerminalGroupRelaDto.getTerminalIds();
        // Pieces are not trimmed, so "t1, t2" stores " t2". Trailing commas add no entries, but
        // "t1,,t2" yields an empty id that is saved as its own relation.
        String[] terminalIdArr = terminalIds.split(",");
        for(String terminalId : terminalIdArr){
            TerminalGroupRelation terminalGroupRelation =new TerminalGroupRelation();
            terminalGroupRelation.setGroupId(createTerminalGroupRelaDto.getGroupId());
            terminalGroupRelation.setTerminalId(terminalId);
            // Each id is saved in a separate repository call, and nothing here checks for an
            // existing pair, so a repeated id is saved again.
            terminalGroupRelaRepository.save(terminalGroupRelation);
        }
    }

    @Override
    public boolean deleteTerminalGroupRelation(Long terminalGroupId) {
        if(terminalGroupId == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }
        // Looking the id up first means an unknown id deletes nothing and still returns true. The
        // method returns true whenever it does not throw.
        Optional<TerminalGroupRelation> optional = terminalGroupRelaRepository.findById(terminalGroupId);
        if (optional.isPresent()){
            terminalGroupRelaRepository.deleteById(terminalGroupId);
        }
        return true;
    }

    @Override
    public List<TerminalGroupRespDto> queryTerminalGroupRelation(TerminalGroupRelaDto terminalGroupRelaDto, PageInfo page) {
        // The dto must be non-null, since it is dereferenced before any check.
        Long groupId = terminalGroupRelaDto.getGroupId();
        if(groupId == null) {
            throw new BaseException("10013", "分组标识不能为空");
        }
        return getTerminalGroupRelation(terminalGroupRelaDto,page);
    }

    private List<TerminalGroupRespDto> getTerminalGroupRelation(TerminalGroupRelaDto terminalGroupRelaDto, PageInfo page) {
        CheckSqlInjection.checkObject(terminalGroupRelaDto);
        IotSecSessionUser iotSecSessionUser = null;
        try{
            // Any failure while reading the session becomes a BaseException. If the lookup
            // succeeds but yields null, the permission filters below are skipped entirely.
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        }catch (Exception e){
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }
        StringBuilder sqlValue = new StringBuilder("SELECT a.terminal_group_id terminalGroupId,a.group_id groupId,b.resource_id resourceId,b.resource_name resourceName,c.spec_id specId,c.spec_name specName ");
        StringBuilder sqlFrom = new StringBuilder(" FROM res_terminal_group_rel a LEFT JOIN res_terminal b ON a.terminal_id=b.resource_id ")
                .append("LEFT JOIN cb_spec c ON b.spec_id=c.spec_id ");
        // The always-true condition lets every later filter begin with " and ", whichever filters
        // apply.
        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
                if(terminalGroupRelaDto.getGroupId() != null){
                    sqlParam.append(" and a.group_id = ").append(terminalGroupRelaDto.getGroupId());
                }

                String terminalName = terminalGroupRelaDto.getTerminalName();
                if(terminalName != null){
                    // The placeholder is bound later with a trailing "%", giving a prefix match:
                    // "cam" matches "camera1" but not "mycam".
                    sqlParam.append(" and b.resource_name like :terminalName");
                }
//        权限控制
        StringBuilder sqlDevice = new StringBuilder("");
        StringBuilder sqlOrg = new StringBuilder("");
        if(iotSecSessionUser != null){
            String ids = "";
            // Ids are joined with commas: ["7","9"] gives "7,9" and the clause " b.RESOURCE_ID  in
            // ( 7,9)". An empty or null list adds no clause.
            if(iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0){
                for(String resId : iotSecSessionUser.getPrivObject()){
                    if(ids.equals("")){
                        ids = resId+"";
                    }else{
                        ids = ids+","+resId;
                    }
                }
                sqlDevice.append(" b.RESOURCE_ID  in ( ").append(ids).append(")");
            }
            ids = "";
            if(iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0){
                for(String orgId : iotSecSessionUser.getPrivOrg()){
                    if(ids.equals("")){
                        ids = orgId+"";
                    }else{
                        ids = ids+","+orgId;
                    }
                }
                sqlOrg.append(" b.ORG_ID  in ( ").append(ids).append(")");
            }
        }
        // When both lists exist, they are ORed, so a terminal is visible if either its resource id
        // or its org id is listed. When neither exists, no permission restriction is added.
        if(!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")){
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }else if(!sqlDevice.toString().equals("")){
            sqlParam.append(" and (").append(sqlDevice).append(")");
        }else if(!sqlOrg.toString().equals("")){
            sqlParam.append(" and (").append(sqlOrg).append(")");
        }

        sqlParam.append(" order by a.CREATE_DATE desc ");
        // The finished text, including the order by, is also passed to count, so both queries
        // filter identically.
        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        if(terminalName != null){
            query.setParameter("terminalName", terminalName + "%");
        }
        // Each alias gets an explicit type, and aliasToBean sets the bean property with the same
        // name. Renaming a column alias without matching the DTO property breaks the mapping.
        query.unwrap(SQLQuery.class).addScalar("terminalGroupId", StandardBasicTypes.LONG)
                .addScalar("groupId", StandardBasicTypes.LONG)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalGroupRespDto.class));

        if(page != null){
            // The page number is zero-based here: size 10 and number 2 skip 20 rows and return
            // rows 20 to 29.
            query.setFirstResult(page.getPageSize()*page.getPageNumber());
            query.setMaxResults(page.getPageSize());
            // The total is computed by a separate query before the page itself is fetched.
            page.setTotalNumber(count(sqlStr, terminalName));
        }

        List<TerminalGroupRespDto> respDto = query.getResultList();
        log.debug("getTerminalGroupRelation respDto={}", respDto);
        return respDto;
    }
    private Long count(String sqlStr, String terminalName) {
        // Wrapping the full statement as a subquery counts every matching row, ignoring paging.
        // The name parameter must be bound again because this is a new query containing the same
        // placeholder.
        Query query = entityManager.createNativeQuery("select count(1) num from ("+sqlStr+") t1");
        if(terminalName != null){
            query.setParameter("terminalName", terminalName + "%");
        }
        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        return (Long) query.getSingleResult();
    }
}
