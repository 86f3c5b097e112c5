/*
 * Manages how terminal devices are shared with users. It lists, creates and deletes grant records
 * through the repository, transfers a device's ownership, and reads user and organization rows
 * from the security schema with native SQL. findUserOrgById resolves user ids for both
 * createResourceGrant and transferResource, so only users it finds get grants or ownership.
 * findAllTerminalAndGrantList builds one native query over devices the session user created plus
 * devices granted to them, pages it through the private count helper, and then refills each row's
 * label fields from the label relation service. Paging uses the page number times the page size as
 * the offset, so page numbers start at 0.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.ResourceGrantDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.dto.UserOrgDto;
import com.ai.bss.terminal.model.ResourceGrant;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.repository.ResourceGrantRepository;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.ResourceGrantService;
import com.ai.bss.terminal.service.TerminalLabelRelaService;
import com.ai.bss.terminal.service.TerminalService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourceGrantServiceImpl implements ResourceGrantService {

    private static final Logger log = LoggerFactory.getLogger(ResourceGrantServiceImpl.class);


    @Autowired
    ResourceGrantRepository resourceGrantRepository;

    @Autowired
    TerminalRepository terminalRepository;

    @Autowired
    EntityManager entityManager;

    @Autowired
    TerminalLabelRelaService terminalLabelRelaService;

    @Autowired
    TerminalService terminalService;

    /**
     * Schema name put before every security table in the native SQL below, as in
     * sec_aiot.sec_user; it falls back to sec_aiot when iot.sec.database is not set.
     */
    @Value("${iot.sec.database:sec_aiot}")
    private String secDatabase;

    @Override
    public List<ResourceGrant> queryResourceGrantList(ResourceGrantDto grantDto, PageInfo page) {
        // The specification always filters on effective data status and adds only the filters
        // whose DTO fields are non-empty.
        Specification<ResourceGrant> specification = getResourceGrantSpecification(grantDto);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        // Spring Data page numbers start at 0, and rows are sorted newest first; for example, page
        // 2 with size 10 returns rows 20 to 29 of the sorted result.
        final Pageable pageable = new PageRequest(page.getPageNumber(), page.getPageSize(), sort);

        Page<ResourceGrant> grantPage = resourceGrantRepository.findAll(specification, pageable);
        // The total is written back into the caller's PageInfo as a side effect, so callers read
        // the total from the object they passed in.
        page.setTotalNumber(grantPage.getTotalElements());
        return grantPage.getContent();
    }

    @Override
    @Transactional
    public int createResourceGrant(ResourceGrantDto grantDto) {
        // The device is checked first, so an unknown resourceId throws before any user lookup
        // runs.
        Terminal terminal = terminalRepository.findByResourceId(grantDto.getResourceId());
        if (terminal == null) {
            throw new BaseException("10013", "分享的设备不存在");
        }
        // Only ids that match active users with an organization row come back; a null or empty id
        // list gives an empty list and therefore this exception.
        List<UserOrgDto> userList = findUserOrgById(grantDto.getGrantOpIdList());
        if (CollectionUtils.isEmpty(userList)) {
            throw new BaseException("10013", "分享的人员不存在");
        }
        // Holds the ids that already have a grant on this resource; it is copied into a mutable
        // list because new ids are added to it inside the loop.
        List<String> existOpIdList = new ArrayList<>(resourceGrantRepository.findByResourceIdEqualsAndGrantOpIdIn(grantDto.getResourceId(), grantDto.getGrantOpIdList()));

        List<ResourceGrant> grantList = new ArrayList<>(userList.size());
        // A user in several organizations comes back once per organization, and an id may repeat
        // in the request; adding each id after its first grant means one grant per user. Example:
        // rows (U,A) and (U,B) give one grant with org A, and the second row is skipped.
        for (UserOrgDto user : userList) {
            if (existOpIdList.contains(user.getUserId())) {
                log.info("设备({})已分享给{}({})", grantDto.getResourceId(), user.getUserName(), user.getUserId());
                // 已经存在分享的记录，就不重复记录
                continue;
            }
            // Org, name and code are copied from the lookup row when the grant is made and are not
            // read back from the security tables later.
            ResourceGrant grant = new ResourceGrant();
            grant.setResourceId(grantDto.getResourceId());
            grant.setGrantOrgId(user.getOrgId());
            grant.setGrantOrgName(user.getOrgName());
            grant.setGrantOpId(user.getUserId());
            grant.setGrantOpName(user.getUserName());
            grant.setGrantOpCode(user.getUserCode());
            // 1-可读
            grant.setPrivilegeType("1");
            grantList.add(grant);
            existOpIdList.add(user.getUserId());
        }

        // Returns the number of new grants only; when every user already had the device, the list
        // is empty, 0 is returned and no error is raised.
        grantList = resourceGrantRepository.saveAll(grantList);
        return grantList.size();
    }

    @Override
    @Transactional
    public int deleteResourceGrant(List<Long> grantIdList) {
       // The count returned by the repository's delete goes back to the caller unchanged; it runs
       // inside this method's transaction.
       return resourceGrantRepository.deleteByIdsIn(grantIdList);
    }

    @Override
    public List<UserOrgDto> findUserList(UserOrgDto userOrgDto, PageInfo pageInfo) {
        // The DTO's fields are passed to CheckSqlInjection before they are written straight into
        // the SQL text below.
        CheckSqlInjection.checkObject(userOrgDto);
        // The column aliases must match UserOrgDto property names, because aliasToBean sets each
        // property by its alias.
        StringBuilder selectSql = new StringBuilder(" select ")
                .append(" u.USER_ID userId,u.NICK_NAME userName,u.USER_ACCOUNT userCode,o.ORGANIZE_ID orgId,o.ORGANIZE_NAME orgName ")
                .append(" from ").append(secDatabase).append(".").append("sec_user u ")
                .append(" join ").append(secDatabase).append(".").append("sec_org_user_rel r on r.USER_ID=u.USER_ID ")
                .append(" join ").append(secDatabase).append(".").append("sec_organize o on o.ORGANIZE_ID=r.ORGANIZE_ID ")
                .append(" where u.DATA_STATUS ='1' ");
        // Each non-empty field adds one AND clause: ids use exact equality, while names and codes
        // use substring LIKE.
        if (StringUtils.isNotEmpty(userOrgDto.getUserId())) {
            selectSql.append(" and u.USER_ID = '").append(userOrgDto.getUserId()).append("' ");
        }
        if (StringUtils.isNotEmpty(userOrgDto.getUserName())) {
            selectSql.append(" and u.NICK_NAME like '%").append(userOrgDto.getUserName()).append("%' ");
        }
        if (StringUtils.isNotEmpty(userOrgDto.getUserCode())) {
            selectSql.append(" and u.USER_ACCOUNT like '%").append(userOrgDto.getUserCode()).append("%' ");
        }
        if (StringUtils.isNotEmpty(userOrgDto.getOrgId())) {
            selectSql.append(" and o.ORGANIZE_ID = '").append(userOrgDto.getOrgId()).append("' ");
        }
        if (StringUtils.isNotEmpty(userOrgDto.getOrgName())) {
            selectSql.append(" and o.ORGANIZE_NAME like '%").append(userOrgDto.getOrgName()).append("%' ");
        }
        // The count runs before ORDER BY is added and wraps the filtered SQL; the map is empty
        // because this query has no bind parameters.
        Long totalNumber = count(selectSql.toString(), new HashMap<>());
        pageInfo.setTotalNumber(totalNumber);
        // A zero total returns an empty list and skips the page query.
        if (totalNumber == 0) {
            return new ArrayList<>();
        }
        // Sorting by account is added only to the page query, after the count, since the count
        // does not need an order.
        selectSql.append(" order by u.USER_ACCOUNT asc ");
        Query query = entityManager.createNativeQuery(selectSql.toString());
        // Each alias is declared as a String scalar so that the transformer can set the String
        // properties of UserOrgDto.
        query.unwrap(NativeQuery.class)
                .addScalar("userId", StandardBasicTypes.STRING)
                .addScalar("userName", StandardBasicTypes.STRING)
                .addScalar("userCode", StandardBasicTypes.STRING)
                .addScalar("orgId", StandardBasicTypes.STRING)
                .addScalar("orgName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(UserOrgDto.class));
        // The offset is page size times page number; for example, size 20 on page 3 skips 60 rows.
        query.setFirstResult(pageInfo.getPageSize() * pageInfo.getPageNumber());
        query.setMaxResults(pageInfo.getPageSize());

        List<UserOrgDto> list = query.getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        return list;
    }

    @Override
    @Transactional
    public int transferResource(String resourceId, String grantOpId) {

        // The single id is wrapped in a list for the shared lookup, which can still return several
        // rows if the user belongs to several organizations.
        List<UserOrgDto> userList = findUserOrgById(Lists.newArrayList(grantOpId));
        if (CollectionUtils.isEmpty(userList)) {
            throw new BaseException("10013", "转移的人员不存在");
        }

        // The user and device are both checked before anything changes; the deletion and the owner
        // update share this method's transaction.
        Terminal terminal = terminalRepository.findByResourceId(resourceId);
        if (terminal == null) {
            throw new BaseException("10013", "转移的设备不存在");
        }
        // 1. 删除旧的分享关系
        resourceGrantRepository.deleteByResourceId(resourceId);
        // 2.变更设备的创建人
        terminal.setCreateOpId(grantOpId);
        // The new org comes from the first row returned; the lookup has no ORDER BY, so for a user
        // in several organizations the row that comes first is not fixed by the query.
        terminal.setCreateOrgId(userList.get(0).getOrgId());
        // Returns the update count reported by the terminal repository.
        return terminalRepository.updateTerminalCreateOpId(terminal);
    }

    /**
     * Builds an AND of predicates: effective status always, equality for the ids, and LIKE for the
     * names and code. A null DTO leaves only the status filter.
     */
    private Specification<ResourceGrant> getResourceGrantSpecification(ResourceGrantDto grantDto) {
        return new Specification<ResourceGrant>() {
            @Override
            public Predicate toPredicate(Root<ResourceGrant> root, CriteriaQuery<?> criteriaQuery,
                                         CriteriaBuilder criteriaBuilder) {

                List<Predicate> list = new ArrayList<>();
                list.add(criteriaBuilder.equal(root.get("dataStatus"), TerminalConsts.DATA_STATUS_EFFECTIVE));
                if (grantDto != null) {
                    if (!StringUtils.isEmpty(grantDto.getResourceId())) {
                        list.add(criteriaBuilder.equal(root.get("resourceId"), grantDto.getResourceId()));
                    }
                    if (!StringUtils.isEmpty(grantDto.getGrantOrgId())) {
                        list.add(criteriaBuilder.equal(root.get("grantOrgId"), grantDto.getGrantOrgId()));
                    }
                    if (!StringUtils.isEmpty(grantDto.getGrantOpId())) {
                        list.add(criteriaBuilder.equal(root.get("grantOpId"), grantDto.getGrantOpId()));
                    }
                    if (!StringUtils.isEmpty(grantDto.getGrantOrgName())) {
                        // The value is trimmed before % is added on each side; for example, " Ops
                        // " becomes "%Ops%".
                        list.add(criteriaBuilder.like(root.get("grantOrgName"), "%" + grantDto.getGrantOrgName().trim() + "%"));
                    }
                    if (!StringUtils.isEmpty(grantDto.getGrantOpName())) {
                        list.add(criteriaBuilder.like(root.get("grantOpName"), "%" + grantDto.getGrantOpName().trim() + "%"));
                    }
                    if (!StringUtils.isEmpty(grantDto.getGrantOpCode())) {
                        list.add(criteriaBuilder.like(root.get("grantOpCode"), "%" + grantDto.getGrantOpCode().trim() + "%"));
                    }
                }
                // The list always holds at least the status predicate, so and() always gets at
                // least one element.
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));

            }
        };
    }

    /**
     * A null or empty id list returns an empty list without querying, which also avoids binding an
     * empty IN list.
     */
    public List<UserOrgDto> findUserOrgById(List<String> userIdList) {
        if (CollectionUtils.isEmpty(userIdList)) {
            return new ArrayList<>();
        }
        StringBuilder selectSql = new StringBuilder(" select ")
                .append(" u.USER_ID userId,u.NICK_NAME userName,u.USER_ACCOUNT userCode,o.ORGANIZE_ID orgId,o.ORGANIZE_NAME orgName ")
                .append(" from ").append(secDatabase).append(".").append("sec_user u ")
                .append(" join ").append(secDatabase).append(".").append("sec_org_user_rel r on r.USER_ID=u.USER_ID ")
                .append(" join ").append(secDatabase).append(".").append("sec_organize o on o.ORGANIZE_ID=r.ORGANIZE_ID ")
                .append(" where u.DATA_STATUS ='1' ");
        // The list is bound as one named collection parameter; Hibernate expands it into the IN
        // list.
        selectSql.append(" and u.USER_ID in (:userIds)");
        Query query = entityManager.createNativeQuery(selectSql.toString());
        query.setParameter("userIds", userIdList);
        query.unwrap(NativeQuery.class)
                .addScalar("userId", StandardBasicTypes.STRING)
                .addScalar("userName", StandardBasicTypes.STRING)
                .addScalar("userCode", StandardBasicTypes.STRING)
                .addScalar("orgId", StandardBasicTypes.STRING)
                .addScalar("orgName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(UserOrgDto.class));

        // The inner joins drop any user without an organization relation, and inactive users are
        // filtered out by DATA_STATUS.
        List<UserOrgDto> list = query.getResultList();
        if (CollectionUtils.isEmpty(list)) {
            return new ArrayList<>();
        }
        return list;
    }

    /**
     * Counts rows by wrapping the given SQL as derived table t1. The same parameter map is bound
     * so that named parameters inside the inner SQL resolve, as in findAllTerminalAndGrantList.
     */
    private Long count(String sqlStr, Map<String, Object> params) {
        Query query = entityManager.createNativeQuery("select count(1) num from ("+sqlStr+") t1");
        query.unwrap(NativeQuery.class)
                .addScalar("num", StandardBasicTypes.LONG);
        params.forEach(query::setParameter);
        return (Long) query.getSingleResult();
    }

    @Override
    public List<TerminalDto> findOwnTerminalList(TerminalDto terminalInfo, PageInfo pageInfo) {

        // Passes the filter and paging straight to terminalService, with no ownership or grant
        // filter added here.
        return terminalService.findTerminalList(terminalInfo,pageInfo);
    }

    @Override
    public List<TerminalDto> findAllTerminalAndGrantList(TerminalDto terminalInfo, PageInfo pageInfo) {
        CheckSqlInjection.checkObject(terminalInfo);

        // These placeholder ids are used when the session user has no org id or user id.
        String orgId ="1";
        String opId = "1";
        try{
            // 如果是管理员，则可以查询所有设备
            IotSecSessionUser iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
            if(iotSecSessionUser!=null && iotSecSessionUser.getIsAdmin()){
                log.error("未获取登录信息，返回所有的设备");
                return terminalService.findTerminalList(terminalInfo,pageInfo);
            }
            // A null session user reaches this line and throws; the catch turns that into a
            // BaseException.
            if(StringUtils.isNotEmpty(iotSecSessionUser.getOrgId()) && StringUtils.isNotEmpty(iotSecSessionUser.getUserId())){
                orgId = iotSecSessionUser.getOrgId();
                opId = iotSecSessionUser.getUserId();
            }

        }catch(Exception e){
            // Any failure while reading the session is rethrown as a BaseException carrying only a
            // message.
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }
        // The select aliases must match TerminalDto property names for aliasToBean. childResCount
        // counts rows in res_terminal_rela that point at this device with relation type '2'.
        StringBuilder sqlValue =  new StringBuilder("select t.RESOURCE_ID resourceId,t.resource_name resourceName,t.resource_secret resourceSecret,r.PRODUCT_KEY productKey, s.SPEC_NAME specName,"
                + "r.SPEC_ID specId,r.CATEGORY_ID categoryId,t.MGMT_STATE mgmtState,mv.DISPLAY_VALUE mgmtStateDisplay,t.imei, "
                + "t.RES_STATE resourceState,rv.DISPLAY_VALUE resourceStateDisplay,pv.`CODE` physicalProtocolCode ,"
                + "t.POSITION_ID  positionId,t.IS_GRANT_RESOURCE isGrantResource, pv.DISPLAY_VALUE physicalProtocolDisplay,"
                + "t.CREATE_DATE createDate,t.CREATE_DATE createDateStr,r.RES_SPEC_TYPE resSpecType,tv.DISPLAY_VALUE resSpecTypeDisplay, "
                + "(select count(1) from res_terminal_rela where RESOURCE_ID  = t.RESOURCE_ID and TERMINAL_RELA_TYPE = '2') childResCount ,"
                + "rtl.labelInfo ,rtl.labelIds ");

        // 自己创建的设备与分享给自己的设备
        StringBuilder terminalTableSql = new StringBuilder("select t1.*,'0' IS_GRANT_RESOURCE  from res_terminal t1  where (t1.CREATE_ORG_ID ='"+orgId+"' or t1.CREATE_OP_ID ='"+opId+"') ") ;

        // The first branch marks devices the user or org created with '0', and the UNION branch
        // marks devices granted to them with '1'. UNION removes only rows that match in every
        // column, so a device that is both owned and granted appears twice, once for each flag.
        terminalTableSql.append(" union ")
                .append(" select t1.*,'1' IS_GRANT_RESOURCE ")
                .append(" from res_terminal t1 ")
                .append(" join rb_resource_grant g1 on g1.RESOURCE_ID =t1.RESOURCE_ID ")
                .append(" where g1.DATA_STATUS = '1' ")
                .append(" and (g1.GRANT_ORG_ID ='"+orgId+"' or g1.GRANT_OP_ID ='"+opId+"') ");
        // Left joins keep devices that lack a spec or display value; those columns come back null.
        StringBuilder sqlFrom = new StringBuilder(" from (").append(terminalTableSql).append(") t ")
                .append(" left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID ")
                .append(" left join cb_spec s on r.SPEC_ID = s.SPEC_ID ")
                .append(" left join rb_cha_spec_val mv on t.MGMT_STATE = mv.CHA_SPEC_VAL_ID ")
                .append(" left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID ")
                .append(" left join rb_cha_spec_val pv on r.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID ")
                .append(" left join rb_cha_spec_val tv on tv.CHA_SPEC_VAL_ID = r.RES_SPEC_TYPE ");

        // With a label filter, an inner join keeps only devices that have a matching label;
        // without one, a left join keeps devices that have no labels.
        if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getLabelIds())){
            sqlFrom.append("inner join ");
        }else {
            sqlFrom.append("left join ");
        }

        // Labels are grouped per terminal into comma-joined id and name&color strings using
        // GROUP_CONCAT.
        sqlFrom.append("(select rtlr.TERMINAL_ID , GROUP_CONCAT(  rl.LABEL_ID ) as labelIds,GROUP_CONCAT( rl.LABEL_INFO ) as labelInfo  " +
                "from res_terminal_label_rel rtlr " +
                "left join (select LABEL_ID,CONCAT(LABEL_NAME,'&',STYLE_COLOR) LABEL_INFO  FROM res_label) rl on rl.LABEL_ID = rtlr.LABEL_ID " +
                "where 1=1 ");

        if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getLabelIds())){
            String labelIdStr = "";
            String labelIds = terminalInfo.getLabelIds();
            // Each id is quoted and joined; for example, "a,b" becomes 'a','b'.
            String[] labelIdArr = labelIds.split(",");
            for (String labelId : labelIdArr){
                if (labelIdStr.equals("")){
                    labelIdStr="'"+labelId+"'";
                }else {
                    labelIdStr=labelIdStr+",'"+labelId+"'";
                }
            }
            sqlFrom.append(" and rtlr.LABEL_ID in ( ").append(labelIdStr).append(")");
        }

        sqlFrom.append("group by rtlr .TERMINAL_ID ) rtl on rtl.terminal_id = t.RESOURCE_ID ");

        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
        Map<String, Object> params = new HashMap<>();

        // One input value matches either the exact resource id or a substring of the name.
        if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceIdOrNa())) {
            sqlParam.append(" and  (t.RESOURCE_ID = '").append(terminalInfo.getResourceIdOrNa())
                    .append("'");
            sqlParam.append(" or t.resource_name like '%").append(terminalInfo.getResourceIdOrNa())
                    .append("%' ) ");
        }

        if (terminalInfo != null){
            // The ids are quoted into an IN list; for example, [R1, R2] becomes 'R1','R2'.
            if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0){
                String ids = "";
                for (String resId : terminalInfo.getResourceIdList()){
                    if (ids.equals("")){
                        ids ="'"+resId+"'";
                    }else{
                        ids =ids + ",'"+resId+"'";
                    }
                }
                sqlParam.append(" and t.RESOURCE_ID  in ( ").append(ids).append(")");
            }

            if (terminalInfo.getNotInResourceIdList() != null && terminalInfo.getNotInResourceIdList().size() != 0){
                String ids = "";
                for (String resId : terminalInfo.getNotInResourceIdList()){
                    if (ids.equals("")){
                        ids ="'"+resId+"'";
                    }else{
                        ids =ids + ",'"+resId+"'";
                    }
                }
                sqlParam.append(" and t.RESOURCE_ID not in ( ").append(ids).append(")");
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceId())){
                sqlParam.append(" and  (t.RESOURCE_ID = '").append(terminalInfo.getResourceId())
                        .append("')");
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResSpecType())){
                // The value is added without quotes, so it is compared as a number.
                sqlParam.append(" and  (r.RES_SPEC_TYPE = ").append(terminalInfo.getResSpecType())
                        .append(")");
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getTerminalSN())){
                // The serial number and the IMEI use named parameters kept in params, and the same
                // map is passed to count.
                sqlParam.append(" and  (t.TERMINAL_SN = :terminalSN)");
                params.put("terminalSN", terminalInfo.getTerminalSN());
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getImei())){
                sqlParam.append(" and  (t.IMEI = :imei)");
                params.put("imei", terminalInfo.getImei());
            }

            if (terminalInfo.getCategoryId()!=null){
                sqlParam.append(" and  (r.CATEGORY_ID = ").append(terminalInfo.getCategoryId())
                        .append(")");
            }

            // Customer ids are joined without quotes; for example, [5, 7] gives IN (5,7).
            if (terminalInfo.getCustomerIdList()!=null && terminalInfo.getCustomerIdList().length != 0){
                String custIds = "";
                for (Long customerId : terminalInfo.getCustomerIdList()){
                    if(custIds.equals("")){
                        custIds = customerId + "";
                    }else{
                        custIds = custIds+","+customerId;
                    }
                }
                sqlParam.append(" and t.CUST_ID  in ( ").append(custIds).append(")");
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getMgmtState())){
                sqlParam.append(" and t.MGMT_STATE  = ").append(terminalInfo.getMgmtState());
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceState())){
                sqlParam.append(" and t.RES_STATE  = ").append(terminalInfo.getResourceState());
            }

            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getSpecId())){
                sqlParam.append(" and t.SPEC_ID  = ").append(terminalInfo.getSpecId());
            }

        }

        // The ORDER BY is added last, so the count subquery also contains it.
        sqlParam.append(" order by t.RES_STATE asc,t.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();

        Query query = entityManager.createNativeQuery(sqlStr);
        // The scalar types decide the DTO field types; createDate is read as a String, the same as
        // createDateStr.
        query.unwrap(SQLQuery.class)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("categoryId", StandardBasicTypes.LONG)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .addScalar("productKey", StandardBasicTypes.STRING)
                .addScalar("positionId", StandardBasicTypes.LONG)
                .addScalar("imei", StandardBasicTypes.STRING)
                .addScalar("createDate", StandardBasicTypes.STRING)
                .addScalar("createDateStr", StandardBasicTypes.STRING)
                .addScalar("resourceSecret", StandardBasicTypes.STRING)
                .addScalar("resourceState", StandardBasicTypes.STRING)
                .addScalar("resourceStateDisplay", StandardBasicTypes.STRING)
                .addScalar("mgmtState", StandardBasicTypes.LONG)
                .addScalar("mgmtStateDisplay", StandardBasicTypes.STRING)
                .addScalar("resSpecType", StandardBasicTypes.LONG)
                .addScalar("resSpecTypeDisplay", StandardBasicTypes.STRING)
                .addScalar("physicalProtocolCode", StandardBasicTypes.STRING)
                .addScalar("childResCount", StandardBasicTypes.LONG)
                .addScalar("labelIds", StandardBasicTypes.STRING)
                .addScalar("labelInfo", StandardBasicTypes.STRING)
                .addScalar("isGrantResource", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalDto.class));
        // Parameters are bound to the page query here and passed to count separately.
        params.forEach(query::setParameter);
        // A null pageInfo returns every matching row and records no total.
        if (pageInfo != null) {
            query.setFirstResult(pageInfo.getPageSize() * pageInfo.getPageNumber());
            query.setMaxResults(pageInfo.getPageSize());
            pageInfo.setTotalNumber(count(sqlStr, params));
        }
        List<TerminalDto> terminalList = query.getResultList();

        TerminalLabelRelaDto terminalLabelRelaDto = new TerminalLabelRelaDto();
        // An empty result returns null, not an empty list, so callers must check for null.
        if (terminalList == null || terminalList.size() ==0) {
            return null;
        }else{
            List<TerminalLabelRespDto> terminalLabelRespDtoList = null;
            String labelIds = "";
            String labelNames = "";
            // The label ids and label info from the SQL are overwritten for each row with one call
            // to the label service. Example: labels (3,Hot,red) and (5,New,blue) give "3,5" and
            // "Hot&red,New&blue"; a null reply leaves both fields as empty strings.
            for (TerminalDto terminalDto : terminalList){
                labelIds = "";
                labelNames = "";
                terminalLabelRelaDto = new TerminalLabelRelaDto();
                terminalLabelRelaDto.setTerminalId(terminalDto.getResourceId());
                terminalLabelRespDtoList = terminalLabelRelaService.queryTerminalLabelRelation(terminalLabelRelaDto,null);
                if (terminalLabelRespDtoList != null){
                    for (TerminalLabelRespDto terminalLabelRespDto : terminalLabelRespDtoList){
                        if (org.springframework.util.StringUtils.isEmpty(labelIds)){
                            labelIds = terminalLabelRespDto.getLabelId() + "";
                            labelNames = terminalLabelRespDto.getLabelName() + "&" + terminalLabelRespDto.getStyleColor();
                        }else{
                            labelIds = labelIds + "," + terminalLabelRespDto.getLabelId() + "";
                            labelNames = labelNames + "," +terminalLabelRespDto.getLabelName() + "&" + terminalLabelRespDto.getStyleColor();
                        }
                    }
                }
                terminalDto.setLabelIds(labelIds);
                terminalDto.setLabelInfo(labelNames);
            }
            return terminalList;
        }
    }
}
