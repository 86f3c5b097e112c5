/*
 * Manages rows that link terminals to labels. Creation expands comma-separated terminal and label
 * id strings into one relation per pair and saves them through the repository. Deletion works by
 * entity list, by relation id or by terminal id. Lookups either filter entities with a JPA
 * Specification or run a native SQL join. The native path builds its SQL text and a positional
 * parameter list side by side and limits rows to what the session user may see. When a page is
 * given, it runs the same SQL wrapped in a count query to fill the page total.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.constant.LabelConsts;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.model.TerminalLabelRelation;
import com.ai.bss.terminal.repository.TerminalLabelRelaRepository;
import com.ai.bss.terminal.service.TerminalLabelRelaService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalLabelRelaServiceImpl implements TerminalLabelRelaService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TerminalLabelRelaServiceImpl.class);
    @Autowired
    TerminalLabelRelaRepository terminalLabelRelaRepository;

    /**
     * Used only by the native join query and its count query below.
     */
    @Autowired
    EntityManager entityManager;

    /**
     * Builds the cross product of the two id lists. For example, terminalIds "t1,t2" with labelIds
     * "5,6" yields four relations: t1-5, t1-6, t2-5 and t2-6. Each label id must parse as a long,
     * or Long.parseLong throws NumberFormatException. Empty segments, such as the middle one in
     * "5,,6", are skipped.
     */
    @Override
    public void createTerminalLabelRelation(CreateTerminalLabelRelaDto createTerminalLabelRelaDto) {
        if (createTerminalLabelRelaDto == null){
            throw new BaseException("10013", "标签对象不能为空");
        }
        // StringUtils.isEmpty treats null and "" alike, so both id strings must be present; a null
        // or empty argument raises BaseException with code 10013.
        if (StringUtils.isEmpty(createTerminalLabelRelaDto.getLabelIds())){
            throw new BaseException("10013", LabelConsts.PARAM_RELATION_LABEL_ID_IS_NULL);
        }
        if (StringUtils.isEmpty(createTerminalLabelRelaDto.getTerminalIds())){
            throw new BaseException("10013", LabelConsts.PARAM_RELATION_TERMINAL_ID_IS_NULL);
        }
        String terminalIds = createTerminalLabelRelaDto.getTerminalIds();
        String labelIds = createTerminalLabelRelaDto.getLabelIds();
        String[] labelIdArr = labelIds.split(",");
        String[] terminalIdArr = terminalIds.split(",");

        TerminalLabelRelation terminalLabelRelation = null;
        List<TerminalLabelRelation> terminalLabelRelationList = new ArrayList<>();
        // An input made only of commas, such as ",,", splits to an empty array because split drops
        // trailing empty strings, and then nothing is saved.
        if (labelIdArr.length!=0&&terminalIdArr.length!=0){
            for (  String terminalId : terminalIdArr ) {
                for (String labelId : labelIdArr){
                    if (StringUtils.isEmpty(labelId)||StringUtils.isEmpty(terminalId)){
                        continue;
                    }
                    terminalLabelRelation = new TerminalLabelRelation();
                    terminalLabelRelation.setLabelId(Long.parseLong(labelId));
                    terminalLabelRelation.setTerminalId(terminalId);
                    terminalLabelRelationList.add(terminalLabelRelation);
                }
                terminalLabelRelaRepository.saveAll(terminalLabelRelationList);
            }
        }
    }

    @Override
    public boolean deleteTerminalLabelRelationBatch(List<TerminalLabelRelation> terminalLabelRelationList) {
        // Only null is rejected; an empty list passes the check and deletes nothing.
        if (terminalLabelRelationList == null ){
            throw new BaseException("10013", "标签标识不能为空");
        }
        terminalLabelRelaRepository.deleteAll(terminalLabelRelationList);
        return true;
    }

    @Override
    public boolean deleteTerminalLabelRelation(Long terminalLabelId) {
        if (terminalLabelId == null ){
            throw new BaseException("10013", "标签标识不能为空");
        }
        // Looking the row up first makes a missing id a no-op, and the method returns true either
        // way.
        Optional<TerminalLabelRelation> optional = terminalLabelRelaRepository.findById(terminalLabelId);
        if (optional.isPresent()){
            terminalLabelRelaRepository.deleteById(terminalLabelId);
        }
        return true;
    }

    @Override
    public boolean deleteTerminalLabelRelationByTerminalId(String terminalId) {
        if (terminalId == null ){
            throw new BaseException("10013", "标签标识不能为空");
        }
        // Every relation of the terminal is removed; the result is true whether or not any
        // existed.
        List<TerminalLabelRelation> terminalLabelRelationList = terminalLabelRelaRepository.findByTerminalId(terminalId);
        if (terminalLabelRelationList != null){
            terminalLabelRelaRepository.deleteAll(terminalLabelRelationList);
        }
        return true;
    }

    /**
     * Delegates to the native SQL lookup; page may be null for an unpaged result.
     */
    @Override
    public List<TerminalLabelRespDto> queryTerminalLabelRelation(TerminalLabelRelaDto terminalLabelRelaDto, PageInfo page) {

        return getTerminalLabelRelation(terminalLabelRelaDto,page);
    }

    /**
     * Matches only the non-null fields of the example entity and sorts newest first by createDate.
     */
    @Override
    public List<TerminalLabelRelation> getTerminalLabelRelationList(TerminalLabelRelation terminalLabelRelation) {
        Specification<TerminalLabelRelation> specification = getTerminalLabelRelationSpecification(terminalLabelRelation);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        return terminalLabelRelaRepository.findAll(specification, sort);
    }

    /**
     * The returned Specification reads the example entity each time the query is built, so the
     * example must not be null: its getters are called without a check. When all three fields are
     * null, and() of an empty array gives a conjunction that matches every row.
     */
    private Specification<TerminalLabelRelation> getTerminalLabelRelationSpecification(
            final TerminalLabelRelation terminalLabelRelation){
        return new Specification<TerminalLabelRelation>() {
            @Override
            public Predicate toPredicate(Root<TerminalLabelRelation> root, CriteriaQuery<?> criteriaQuery, CriteriaBuilder criteriaBuilder) {
                List<Predicate> list = new ArrayList<Predicate>();
                if (terminalLabelRelation.getLabelId()!=null) {
                    list.add(criteriaBuilder.equal(root.get("labelId"), terminalLabelRelation.getLabelId()));
                }
                if (terminalLabelRelation.getTerminalId()!=null) {
                    list.add(criteriaBuilder.equal(root.get("terminalId"), terminalLabelRelation.getTerminalId()));
                }
                if (terminalLabelRelation.getTerminalLabelId()!=null) {
                    list.add(criteriaBuilder.equal(root.get("terminalLabelId"), terminalLabelRelation.getTerminalLabelId()));
                }
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
    }

    /**
     * Joins the relation table to the terminal, spec and label tables, so relations whose terminal
     * or label row is missing still appear, with nulls in those columns.
     */
    private List<TerminalLabelRespDto> getTerminalLabelRelation(TerminalLabelRelaDto terminalLabelRelaDto,PageInfo page) {
        CheckSqlInjection.checkObject(terminalLabelRelaDto);
        IotSecSessionUser iotSecSessionUser = null;
        try {
            // Any failure to read the session user is logged and rethrown as BaseException, so the
            // query never runs without a session lookup.
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            LOGGER.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }
        StringBuilder sqlValue = new StringBuilder("SELECT a.terminal_Label_id terminalLabelId,a.Label_id labelId,rl.LABEL_NAME labelName,rl.STYLE_COLOR styleColor ," +
                "b.resource_id resourceId,b.resource_name resourceName,c.spec_id specId,c.spec_name specName ");
        StringBuilder sqlFrom = new StringBuilder(" FROM res_terminal_Label_rel a LEFT JOIN res_terminal b ON a.terminal_id=b.resource_id ")
                //查询出资源类型
                .append("LEFT JOIN cb_spec c ON b.spec_id=c.spec_id ")
                .append("left join res_label rl on rl.LABEL_ID = a.LABEL_ID  ");
        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
        List<Object> params = new ArrayList<>();
        // Each filter appends its "?" and adds its value to params at the same moment, so
        // parameter i + 1 always lines up with the i-th placeholder.
        if(terminalLabelRelaDto.getTerminalId()!=null){
            sqlParam.append(" and b.resource_id = ? ");
            params.add(terminalLabelRelaDto.getTerminalId());
        }
        if(terminalLabelRelaDto.getLabelId()!=null){
            sqlParam.append(" and a.Label_id = ? ");
            params.add(terminalLabelRelaDto.getLabelId());
        }
        if(!StringUtils.isEmpty(terminalLabelRelaDto.getTerminalName())){
            sqlParam.append(" and b.resource_name like ? ");
            // Name filters are prefix matches: terminalName "gate" binds "gate%".
            params.add(terminalLabelRelaDto.getTerminalName() + "%");
        }
        if(!StringUtils.isEmpty(terminalLabelRelaDto.getLabelName())){
            sqlParam.append(" and rl.LABEL_NAME like ? ");
            params.add(terminalLabelRelaDto.getLabelName() + "%");
        }
        StringBuilder sqlDevice = new StringBuilder("");
        StringBuilder sqlOrg = new StringBuilder("");
        if(iotSecSessionUser!=null){
            if(iotSecSessionUser.getPrivObject()!=null&&iotSecSessionUser.getPrivObject().size()!=0){
                String ids ="";
                // Joins the privileged ids with commas, so ["r1","r2"] becomes "r1,r2", and writes
                // them straight into an IN list rather than binding them.
                for(String resId : iotSecSessionUser.getPrivObject()){
                    if(ids.equals("")){
                        ids =resId+"";
                    }else {
                        ids =ids+","+resId;
                    }
                }
                sqlDevice.append(" b.RESOURCE_ID  in ( ").append(ids).append(")");
            }
            if(iotSecSessionUser.getPrivOrg()!=null&&iotSecSessionUser.getPrivOrg().size()!=0){
                String ids ="";
                for(String orgId : iotSecSessionUser.getPrivOrg()){
                    if(ids.equals("")){
                        ids =orgId+"";
                    }else {
                        ids =ids+","+orgId;
                    }
                }
                sqlOrg.append(" b.ORG_ID  in ( ").append(ids).append(")");
            }
        }
        // When the user has both lists, a row passes if it matches either one. With neither list,
        // or with no user, no privilege clause is added.
        if(!sqlDevice.toString().equals("")&&!sqlOrg.toString().equals("")){
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }else if(!sqlDevice.toString().equals("")){
            sqlParam.append(" and (").append(sqlDevice).append(")");
        }else if(!sqlOrg.toString().equals("")){
            sqlParam.append(" and (").append(sqlOrg).append(")");
        }
        // The order by clause is part of sqlStr, so the count query also wraps it inside its
        // subquery.
        sqlParam.append(" order by a.CREATE_DATE desc ");
        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        // Native query positions are 1-based, hence i + 1.
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
        }
        // unwrap requires Hibernate as the JPA provider. Each addScalar fixes the Java type of a
        // column alias, and aliasToBean copies those values onto TerminalLabelRespDto properties
        // of the same name.
        query.unwrap(SQLQuery.class)
                .addScalar("terminalLabelId", StandardBasicTypes.LONG)
                .addScalar("labelId", StandardBasicTypes.LONG)
                .addScalar("styleColor", StandardBasicTypes.STRING)
                .addScalar("LabelName", StandardBasicTypes.STRING)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalLabelRespDto.class));
        if (page != null) {
            // pageNumber is zero-based here: pageSize 10 with pageNumber 2 skips 20 rows and
            // returns rows 21 to 30.
            query.setFirstResult(page.getPageSize()*page.getPageNumber());
            query.setMaxResults(page.getPageSize());
            // The total comes from a second query with the same SQL and parameters, so it counts
            // every matching row, not just this page.
            page.setTotalNumber(count(sqlStr, params));

        }
        List<TerminalLabelRespDto> respDto = query.getResultList();
        LOGGER.debug("getTerminalLabelRelation respDto={}",respDto);
        return respDto;
    }
    /**
     * Counts a query that has no positional parameters.
     */
    private Long count(String sqlStr){
        return count(sqlStr, new ArrayList<>());
    }

    private Long count(String sqlStr, List<Object> params){
        // The wrapper puts no placeholders ahead of the inner SQL, so the same params bind at the
        // same positions. Mapping num to LONG makes the Long cast hold.
        Query query = entityManager.createNativeQuery("select count(1) num from (" + sqlStr + ") t1");
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
        }
        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        return  (Long) query.getSingleResult();

    }
}
