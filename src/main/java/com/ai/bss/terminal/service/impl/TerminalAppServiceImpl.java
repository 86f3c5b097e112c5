/*
 * Serves terminal (device) statistics and listings by building native SQL strings with named
 * parameters and running them through the JPA EntityManager, with Hibernate mapping result columns
 * onto Long values or DTO beans. Each public query first reads the current session user and
 * narrows rows by what that user may see: product queries use the creator user or organisation for
 * non-admins, while terminal queries use the user's privileged resource ids and organisation ids.
 * Filters and their bound values are collected side by side in a StringBuilder and a parameter map
 * that setParameters binds together. Paged listings reuse the finished SQL string and map in
 * count() to fill the page total. Adding a terminal takes a generated id and secret from
 * TerminalService before saving.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.dto.CountDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalStateDto;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalAppService;
import com.ai.bss.terminal.service.TerminalService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; the three injected collaborators are the only shared state, and each query
 * builds its own SQL and parameter map per call.
 */
@Service
public class TerminalAppServiceImpl implements TerminalAppService {
	private static final Logger log = LoggerFactory
			.getLogger(TerminalAppServiceImpl.class);
	@Autowired
	TerminalService terminalService;
	@Autowired
	ResourceSpecService resourceSpecService;
	/**
	 * Used for every native query here, including the count wrappers.
	 */
	@Autowired
	EntityManager entityManager;

	/**
	 * Returns exactly two entries in fixed order, "spec" then "terminal", each a count that the
	 * same spec id and name filters have narrowed.
	 */
	@Override
	public List<CountDto> countTerminalNumber(TerminalDto terminalDto) {
		CheckSqlInjection.checkObject(terminalDto);
		IotSecSessionUser iotSecSessionUser = null;
		try {
			// Any failure while reading the session is turned into a BaseException, so the counts
			// never run without a resolved user lookup; a null user is still allowed and means no
			// permission filter.
			iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
		} catch (Exception e) {
			log.error("用户权限获取失败");
			throw new BaseException("用户权限获取失败");
		}
		
		Long specNum = getSpecNum(terminalDto,iotSecSessionUser);
		Long terminalNum = getTerminalNum(terminalDto,iotSecSessionUser);
		List<CountDto> list = new ArrayList<CountDto>();
		// A null count from the query becomes 0, so callers always receive numbers.
		list.add(new CountDto("spec", specNum==null?0:specNum));
		list.add(new CountDto("terminal", terminalNum==null?0:terminalNum));
		return list;
	}

	/**
	 * Counts products (specs) that are not templates, optionally by exact spec id and fuzzy name,
	 * restricted for non-admin users to specs they or their organisation created.
	 */
	private Long getSpecNum(TerminalDto terminalDto,IotSecSessionUser iotSecSessionUser) {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder sqlValue = new StringBuilder(
				" select count(s.SPEC_ID) num from cb_spec s join res_resource_spec rs on rs.SPEC_ID=s.SPEC_ID  ");
		// "where 1=1" lets every later condition be appended uniformly with a leading "and".
		sqlValue.append(" where 1=1 and rs.IS_TEMPLATE='0' ");
		if (terminalDto != null && terminalDto.getSpecId() != null) {
			sqlValue.append(" and s.spec_id = :specId ");
			params.put("specId", terminalDto.getSpecId());
		}
		if (terminalDto != null && !StringUtils.isEmpty(terminalDto.getSpecName())) {
			sqlValue.append(" and s.SPEC_NAME like :specName ");
			// The name is wrapped for a substring match, for example "temp" becomes "%temp%".
			params.put("specName", "%" + terminalDto.getSpecName() + "%");
		}
		//用户权限
		if(iotSecSessionUser!=null && !iotSecSessionUser.getIsAdmin()){
			String  userId = iotSecSessionUser.getUserId();
			String  orgId = iotSecSessionUser.getOrgId();
			log.debug("countTerminalNumber userId={},orgId={}", userId, orgId);
			// The creator filter is added only when both user id and org id are non-empty; if
			// either is missing a non-admin user sees all non-template specs.
			if(!org.springframework.util.StringUtils.isEmpty(userId)&&!org.springframework.util.StringUtils.isEmpty(orgId)){
				sqlValue.append(" and  (s.create_op_id = :userId ");
				sqlValue.append(" or  s.create_org_id = :orgId ) ");
				params.put("userId", userId);
				params.put("orgId", orgId);
			}
		}
		Query query = entityManager.createNativeQuery(sqlValue.toString());
		// Declares the "num" alias as LONG so getSingleResult returns a Long that can be cast
		// directly.
		query.unwrap(SQLQuery.class).addScalar("num",StandardBasicTypes.LONG);
		setParameters(query, params);
		return (Long)query.getSingleResult();
	}

	/**
	 * Counts terminals joined to their spec, with the same spec id and name filters, restricted by
	 * the user's privileged resource ids and organisation ids rather than by creator.
	 */
	private Long getTerminalNum(TerminalDto terminalDto,IotSecSessionUser iotSecSessionUser) {
		//获取用户权限
		StringBuilder sqlDevice = new StringBuilder("");//sql限制条件 用户设备表的限制
		StringBuilder sqlOrg = new StringBuilder("");//sql限制条件 用户组织表的限制
		Map<String, Object> params = new HashMap<String, Object>();
		// A null user or empty privilege sets leave both restriction strings empty, and then no
		// permission clause is added at all.
		if(iotSecSessionUser != null){
			if(iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0){
				sqlDevice.append(" r.RESOURCE_ID  in ( :privObject )");
				// The set is copied into a list so it can be bound as the collection value of the
				// IN parameter.
				params.put("privObject", new ArrayList<String>(iotSecSessionUser.getPrivObject()));
			}
			if(iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0){
				sqlOrg.append("  r.ORG_ID  in ( :privOrg )");
				params.put("privOrg", new ArrayList<String>(iotSecSessionUser.getPrivOrg()));
			}
		}
		
		StringBuilder sqlValue = new StringBuilder(
				" select count(r.RESOURCE_ID) num from cb_spec s join res_terminal r on r.spec_id =s.SPEC_ID ");
		sqlValue.append(" where 1=1 ");
		if (terminalDto != null && terminalDto.getSpecId() != null) {
			sqlValue.append(" and r.spec_id = :specId ");
			params.put("specId", terminalDto.getSpecId());
		}
		if (terminalDto != null && !StringUtils.isEmpty(terminalDto.getSpecName())) {
			sqlValue.append(" and s.SPEC_NAME like :specName ");
			params.put("specName", "%" + terminalDto.getSpecName() + "%");
		}
		
		// When both restrictions exist they are OR-ed inside one parenthesised clause, so a
		// terminal passes if its id is listed or its org is listed; otherwise the single non-empty
		// one is used alone.
		if(!sqlDevice.toString().equals("")&&!sqlOrg.toString().equals("")){
			sqlValue.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
		}else if(!sqlDevice.toString().equals("")){
			sqlValue.append(" and (").append(sqlDevice).append(")");
		}else if(!sqlOrg.toString().equals("")){
			sqlValue.append(" and (").append(sqlOrg).append(")");
		}
		Query query = entityManager.createNativeQuery(sqlValue.toString());
		query.unwrap(SQLQuery.class).addScalar("num",StandardBasicTypes.LONG);
		setParameters(query, params);
		return (Long)query.getSingleResult();
	}

	/**
	 * Lists non-template products with protocol and type display values, active terminal counts
	 * and warning totals, newest first; it returns null, not an empty list, when nothing matches.
	 */
	@Override
	public List<ResourceSpecDto> findPageTerminalProductList(ResourceSpecDto resourceSpecDto, PageInfo pageInfo) {
		CheckSqlInjection.checkObject(resourceSpecDto);
		StringBuilder sqlValue = new StringBuilder(
				" select rs.SPEC_ID specId,s.SPEC_NAME specName,rs.CATEGORY_ID categoryId, rs.DEVICE_MODEL deviceModel,rs.PRODUCT_KEY productKey, ");
		sqlValue.append(
				" rs.PHYSICAL_PROTOCOL physicalProtocol, pv.CODE physicalProtocolCode, pv.DISPLAY_VALUE  physicalProtocolDisplay,s.CREATE_DATE createDate,s.CREATE_DATE createDateStr, ");
		sqlValue.append(
				" rs.PRODUCT_STATUS productStatus, rs.RES_SPEC_TYPE resourceSpecType,tv.DISPLAY_VALUE resourceSpecTypeDisplay ,rs.icon_url iconUrl, ");
		// Product status '1' is shown as published, any other value including null as unpublished.
		sqlValue.append(
				" CASE rs.PRODUCT_STATUS WHEN '1' THEN '已发布' ELSE '未发布' END productStatusDisplay, ");
		sqlValue.append(" t.terminalCount, w.warn_num warnNum,w.not_read_num unReadNum ");
		StringBuilder sqlFrom = new StringBuilder(
				" from res_resource_spec rs left join cb_spec s on rs.SPEC_ID = s.SPEC_ID ");
		sqlFrom.append(
				" left join rb_cha_spec_val pv on rs.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID ");
		sqlFrom.append(
				" LEFT JOIN rb_cha_spec_val tv ON rs.RES_SPEC_TYPE = tv.CHA_SPEC_VAL_ID ");
		// Only terminals with DATA_STATUS = 1 are counted per spec; specs with none get a null
		// terminalCount through the left join.
		sqlFrom.append(
				" left join (SELECT SPEC_ID,COUNT(RESOURCE_ID) AS terminalCount FROM res_terminal where DATA_STATUS = 1 GROUP BY SPEC_ID )t on rs.SPEC_ID = t.SPEC_ID ");
		// COUNT skips nulls, so the IF maps every IS_READ other than '0' to null and counts only
		// unread warnings; for example rows '0','1','0' give warn_num 3 and not_read_num 2.
		sqlFrom.append(" left join (select t1.SPEC_ID,count(w1.WARN_ID) warn_num,count(if(w1.IS_READ!='0',null,w1.IS_READ)) not_read_num ");
		sqlFrom.append(" from res_terminal t1 join cb_warn w1 on w1.resource_id =t1.RESOURCE_ID  ");
		sqlFrom.append(" group by t1.SPEC_ID ) w on w.SPEC_ID=s.SPEC_ID ");
		
		// Rows whose IS_TEMPLATE is '1' are dropped; a NULL IS_TEMPLATE also fails "<>" in SQL and
		// is dropped too.
		StringBuilder sqlParam = new StringBuilder(" where 1=1 and rs.IS_TEMPLATE <> '1' ");
		Map<String, Object> params = new HashMap<String, Object>();
		if (resourceSpecDto != null) {
			// 增加可根据产品id或者产品名称模糊查询
			if (!org.springframework.util.StringUtils.isEmpty(resourceSpecDto.getSpecIdOrName())) {
				// One input matches either the exact spec id or a substring of the spec name,
				// bound under two parameter names.
				sqlParam.append(" and  ( rs.SPEC_ID = :specIdOrName or s.spec_name like :specNameLike ) ");
				params.put("specIdOrName", resourceSpecDto.getSpecIdOrName());
				params.put("specNameLike", "%" + resourceSpecDto.getSpecIdOrName() + "%");
			}
			// 根据资源类型
			if (!org.springframework.util.StringUtils.isEmpty(resourceSpecDto.getResourceSpecType())) {
				sqlParam.append(" and  rs.RES_SPEC_TYPE = :resourceSpecType ");
				params.put("resourceSpecType", resourceSpecDto.getResourceSpecType());
			}
		}
		// 需要集成默认查询用户权限的功能
		IotSecSessionUser iotSecSessionUser = null;
		try {
			// The session is read after the optional filters are built; a failure aborts the whole
			// listing.
			iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
		} catch (Exception e) {
			log.error("用户权限获取失败");
			throw new BaseException("用户权限获取失败");
		}
		
		//用户权限
		if(iotSecSessionUser!=null && !iotSecSessionUser.getIsAdmin()){
			String  userId = iotSecSessionUser.getUserId();
			String  orgId = iotSecSessionUser.getOrgId();
			log.debug("findPageTerminalProductList APP userId={},orgId={}",userId,orgId);
			// As in getSpecNum, non-admins are limited to specs whose creator user or creator
			// organisation matches, and only when both ids are present.
			if(!org.springframework.util.StringUtils.isEmpty(userId)&&!org.springframework.util.StringUtils.isEmpty(orgId)){
				sqlParam.append(" and  (s.create_op_id = :userId ");
				sqlParam.append(" or  s.create_org_id = :orgId ) ");
				params.put("userId", userId);
				params.put("orgId", orgId);
			}
		}
		// The ordering is appended last so it stays at the end of the statement that count()
		// wraps.
		sqlParam.append(" order by s.CREATE_DATE desc ");
		// sqlStr is kept whole because the same string is reused for the total count query.
		String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
		log.debug("findPageTerminalProductList APP sqlStr={}",sqlStr);
		Query query = entityManager.createNativeQuery(sqlStr);
		// Each alias is typed explicitly so aliasToBean can set matching ResourceSpecDto
		// properties; an alias with no matching property would fail the mapping.
		query.unwrap(SQLQuery.class).addScalar("specId",StandardBasicTypes.LONG)
		.addScalar("specName",StandardBasicTypes.STRING).addScalar("categoryId",StandardBasicTypes.LONG)
		.addScalar("deviceModel",StandardBasicTypes.STRING).addScalar("productKey",StandardBasicTypes.STRING)
		.addScalar("physicalProtocol",StandardBasicTypes.LONG).addScalar("physicalProtocolCode",StandardBasicTypes.STRING)
		.addScalar("physicalProtocolDisplay",StandardBasicTypes.STRING).addScalar("createDate",StandardBasicTypes.TIMESTAMP)
		.addScalar("createDateStr",StandardBasicTypes.STRING).addScalar("productStatus",StandardBasicTypes.STRING)
		.addScalar("resourceSpecType",StandardBasicTypes.LONG).addScalar("resourceSpecTypeDisplay",StandardBasicTypes.STRING)
		.addScalar("iconUrl",StandardBasicTypes.STRING).addScalar("productStatusDisplay",StandardBasicTypes.STRING)
		.addScalar("terminalCount",StandardBasicTypes.INTEGER).addScalar("warnNum",StandardBasicTypes.INTEGER)
		.addScalar("unReadNum",StandardBasicTypes.INTEGER)
		.setResultTransformer(Transformers.aliasToBean(ResourceSpecDto.class));
		setParameters(query, params);
		if(pageInfo != null){
			// Page numbers are zero-based: pageSize 10 and pageNumber 2 start at row 20 and return
			// at most 10 rows.
			query.setFirstResult(pageInfo.getPageSize()*pageInfo.getPageNumber());
			query.setMaxResults(pageInfo.getPageSize());
			//计算总记录数
			pageInfo.setTotalNumber(count(sqlStr, params));
		}
		
		List<ResourceSpecDto> list = query.getResultList();
		// An empty result is returned as null, so callers must check for null rather than size.
		if(list!=null && list.size()!=0){
			return list;
		}
		return null;
	}

	/**
	 * Convenience overload for SQL that has no named parameters.
	 */
	private Long count(String sqlStr) {
		return count(sqlStr, new HashMap<String, Object>());
	}

	private Long count(String sqlStr, Map<String, Object> params) {
		// Wraps the full query as a derived table, for example "select count(1) num from (
		// ...order by... ) t1", so the total reflects all filters and permissions without paging.
		Query query = entityManager.createNativeQuery("select count(1) num from (" + sqlStr + ") t1");
		query.unwrap(SQLQuery.class).addScalar("num",StandardBasicTypes.LONG);
		// The inner SQL still contains every named parameter, so the same map must be bound here
		// or the query fails.
		setParameters(query, params);
		return (Long)query.getSingleResult();
	}

	/**
	 * Binds every collected name/value pair; each placeholder appended to the SQL must have an
	 * entry in the map and vice versa.
	 */
	private void setParameters(Query query, Map<String, Object> params) {
		for (Map.Entry<String, Object> param : params.entrySet()) {
			query.setParameter(param.getKey(), param.getValue());
		}
	}

	@Override
	public List<ResourceSpecDto> findTerminalProductListNotPage(String specName) {
		// Delegates entirely to the resource spec service with no session or permission handling
		// here.
		return resourceSpecService.findResourceSpecNotPage(specName);
	}

	/**
	 * @Description: 通过产品所有设备状态统计
	 */
	@Override
	public List<TerminalStateDto> countTerminalOnOffStatus(TerminalDto terminalDto) {
		// Groups terminals by resource state and returns a count per state with its display value
		// and code.
		CheckSqlInjection.checkObject(terminalDto);//sql注入校验
		IotSecSessionUser iotSecSessionUser = null;
		try {
			iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
		} catch (Exception e) {
			log.error("用户权限获取失败");
			throw new BaseException("用户权限获取失败");
		}
		
		//获取用户权限
		StringBuilder sqlDevice = new StringBuilder("");//sql限制条件 用户设备表的限制
		StringBuilder sqlOrg = new StringBuilder("");//sql限制条件 用户组织表的限制
		Map<String, Object> params = new HashMap<String, Object>();
		if(iotSecSessionUser != null){
			if(iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0){
				sqlDevice.append(" r.RESOURCE_ID  in ( :privObject )");
				params.put("privObject", new ArrayList<String>(iotSecSessionUser.getPrivObject()));
			}
			//根据用户组织表的组织id集合查询
			if(iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0){
				sqlOrg.append("  r.ORG_ID  in ( :privOrg )");
				params.put("privOrg", new ArrayList<String>(iotSecSessionUser.getPrivOrg()));
			}
		}
				
		
		StringBuilder sqlValue = new StringBuilder();
		// count(1) counts every terminal in a group, and the left join keeps states without a
		// display row, whose display and code are then null.
		sqlValue.append("select  r.RES_STATE resState,rcsv2.DISPLAY_VALUE resStateDisplay ,rcsv2.CODE resStateCode,count(1) stateCount \n");
		sqlValue.append("FROM res_terminal r \n");
		sqlValue.append("left join rb_cha_spec_val rcsv2 on r.RES_STATE  = rcsv2.CHA_SPEC_VAL_ID where 1=1 \n");
		if (terminalDto != null && terminalDto.getSpecId() != null) {
			sqlValue.append(" and r.spec_id = :specId ");
			params.put("specId", terminalDto.getSpecId());
		}
		// The same text is tried as an exact resource id or as a substring of the resource name.
		if(terminalDto != null && StringUtils.isNotEmpty(terminalDto.getResourceIdOrNa())){
			sqlValue.append(" and  (r.RESOURCE_ID = :resourceIdOrNa ");
			sqlValue.append(" or r.resource_name like :resourceNameLike ) ");
			params.put("resourceIdOrNa", terminalDto.getResourceIdOrNa());
			params.put("resourceNameLike", "%" + terminalDto.getResourceIdOrNa() + "%");
		}
		// Applies the same OR-ed device and organisation restriction as getTerminalNum, against
		// res_terminal directly.
		if(!sqlDevice.toString().equals("")&&!sqlOrg.toString().equals("")){
			sqlValue.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
		}else if(!sqlDevice.toString().equals("")){
			sqlValue.append(" and (").append(sqlDevice).append(")");
		}else if(!sqlOrg.toString().equals("")){
			sqlValue.append(" and (").append(sqlOrg).append(")");
		}
		// Grouping includes the joined code and display columns so they can be selected alongside
		// the count.
		sqlValue.append(" group by r.RES_STATE ,rcsv2.CODE,rcsv2.DISPLAY_VALUE ");
		String sqlStr = sqlValue.toString();
		Query query = entityManager.createNativeQuery(sqlStr);
		// aliasToBean fills TerminalStateDto; stateCount is read as LONG.
		query.unwrap(SQLQuery.class).addScalar("resState",StandardBasicTypes.STRING)
		.addScalar("resStateDisplay",StandardBasicTypes.STRING).addScalar("resStateCode",StandardBasicTypes.STRING)
		.addScalar("stateCount",StandardBasicTypes.LONG)
		.setResultTransformer(Transformers.aliasToBean(TerminalStateDto.class));
		setParameters(query, params);
		List<TerminalStateDto> list = query.getResultList();
		if(list!=null && list.size()!=0){
			return list;
		}
		// No matching terminals yields null rather than an empty list.
		return null;
	}

	/**
	 * Pages through terminals with spec, state, protocol and unread-warning data, newest first,
	 * applying the caller's filters and then the user's privilege restriction.
	 */
	@Override
	public List<TerminalDto> findPageTerminalList(TerminalDto terminalInfo, PageInfo pageInfo) {
		CheckSqlInjection.checkObject(terminalInfo);//sql注入校验
		// 需要集成默认查询用户权限的功能
		IotSecSessionUser iotSecSessionUser = null;
		try {
			iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
		} catch (Exception e) {
			log.error("用户权限获取失败");
			throw new BaseException("用户权限获取失败");
		}
		
		// The query returns each terminal's stored secret as resourceSecret alongside its
		// descriptive columns.
		StringBuilder sqlValue = new StringBuilder(" select t.RESOURCE_ID resourceId,t.resource_name resourceName,t.resource_secret resourceSecret,r.PRODUCT_KEY productKey, \n "
				+ "s.SPEC_NAME specName,r.SPEC_ID specId,r.CATEGORY_ID categoryId,t.MGMT_STATE mgmtState,mv.DISPLAY_VALUE mgmtStateDisplay,t.imei, \n "
				+ "t.RES_STATE resourceState,rv.DISPLAY_VALUE resourceStateDisplay,pv.`CODE` physicalProtocolCode ,t.POSITION_ID  positionId, \n");
		sqlValue.append(" pv.DISPLAY_VALUE physicalProtocolDisplay,t.CREATE_DATE createDate,t.CREATE_DATE createDateStr,r.icon_url iconUrl, w.not_read_num unReadNum ");
		StringBuilder sqlFrom = new StringBuilder(" from res_terminal t left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID  \n "
				+ "left join cb_spec s on r.SPEC_ID = s.SPEC_ID \n "
				+ "left join rb_cha_spec_val mv on t.MGMT_STATE = mv.CHA_SPEC_VAL_ID \n "
				+ "left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID \n "
				+ "left join rb_cha_spec_val pv on r.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID \n "
				+ "left join ( select w1.resource_id,count(w1.WARN_ID) not_read_num from cb_warn w1 where w1.IS_READ ='0' group by w1.resource_id  ) w on w.resource_id=t.RESOURCE_ID \n");
		StringBuilder sqlParam = new StringBuilder(" where 1=1 ");
		Map<String, Object> params = new HashMap<String, Object>();
		if(terminalInfo != null){
			if (terminalInfo.getSpecId() != null) {
				sqlParam.append(" and r.SPEC_ID = :specId ");
				params.put("specId", terminalInfo.getSpecId());
			}
			if(StringUtils.isNotEmpty(terminalInfo.getResourceIdOrNa())){
				sqlParam.append(" and  (t.RESOURCE_ID = :resourceIdOrNa ");
				sqlParam.append(" or t.resource_name like :resourceNameLike ) ");
				params.put("resourceIdOrNa", terminalInfo.getResourceIdOrNa());
				params.put("resourceNameLike", "%" + terminalInfo.getResourceIdOrNa() + "%");
			}
			// Includes only the listed ids; an empty or null list adds no restriction.
			if(terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0){
				sqlParam.append(" and t.RESOURCE_ID  in ( :resourceIdList )");
				params.put("resourceIdList", new ArrayList<String>(terminalInfo.getResourceIdList()));
			}
			// Excludes the listed ids; it combines with the include list, so an id in both is
			// dropped.
			if(terminalInfo.getNotInResourceIdList() != null && terminalInfo.getNotInResourceIdList().size() != 0){
				sqlParam.append(" and t.RESOURCE_ID not in ( :notInResourceIdList )");
				params.put("notInResourceIdList", new ArrayList<String>(terminalInfo.getNotInResourceIdList()));
			}
			
			// An exact resource id filter is independent of resourceIdOrNa, and both can apply
			// together.
			if (!StringUtils.isEmpty(terminalInfo.getResourceId())) {sqlParam.append(" and  (t.RESOURCE_ID = :resourceId )"); params.put("resourceId", terminalInfo.getResourceId());}
			
			if (!StringUtils.isEmpty(terminalInfo.getResourceState())) {sqlParam.append(" and t.RES_STATE  = :resourceState "); params.put("resourceState", terminalInfo.getResourceState());}
			
		}
		//获取用户权限
		StringBuilder sqlDevice = new StringBuilder("");//sql限制条件 用户设备表的限制
		StringBuilder sqlOrg = new StringBuilder("");//sql限制条件 用户组织表的限制
		// The restriction uses the alias t here, unlike the alias r in the counting methods,
		// because res_terminal is aliased t in this query.
		if(iotSecSessionUser != null){
			if(iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0){
				sqlDevice.append(" t.RESOURCE_ID  in ( :privObject )");
				params.put("privObject", new ArrayList<String>(iotSecSessionUser.getPrivObject()));
			}
			if(iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0){
				sqlOrg.append("  t.ORG_ID  in ( :privOrg )");
				params.put("privOrg", new ArrayList<String>(iotSecSessionUser.getPrivOrg()));
			}
		}
		
		// Appended after the caller filters so user visibility always narrows, never widens, the
		// filtered set.
		if(!sqlDevice.toString().equals("")&&!sqlOrg.toString().equals("")){
			sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
		}else if(!sqlDevice.toString().equals("")){
			sqlParam.append(" and (").append(sqlDevice).append(")");
		}else if(!sqlOrg.toString().equals("")){
			sqlParam.append(" and (").append(sqlOrg).append(")");
		}
		
		// Ordering stays last so count() can wrap the whole statement.
		sqlParam.append(" order by t.CREATE_DATE desc ");
		String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
		Query query = entityManager.createNativeQuery(sqlStr);
		// createDate is read as a STRING here, unlike the TIMESTAMP used for products, so
		// TerminalDto receives text for both date aliases.
		query.unwrap(SQLQuery.class).addScalar("resourceId",StandardBasicTypes.STRING)
		.addScalar("specId",StandardBasicTypes.LONG).addScalar("specName",StandardBasicTypes.STRING)
		.addScalar("categoryId",StandardBasicTypes.LONG).addScalar("resourceName",StandardBasicTypes.STRING)
		.addScalar("productKey",StandardBasicTypes.STRING).addScalar("positionId",StandardBasicTypes.LONG)
		.addScalar("imei",StandardBasicTypes.STRING).addScalar("createDate",StandardBasicTypes.STRING)
		.addScalar("createDateStr",StandardBasicTypes.STRING)
		.addScalar("resourceSecret",StandardBasicTypes.STRING).addScalar("resourceState",StandardBasicTypes.STRING)
		.addScalar("resourceStateDisplay",StandardBasicTypes.STRING).addScalar("mgmtState",StandardBasicTypes.LONG)
		.addScalar("mgmtStateDisplay",StandardBasicTypes.STRING).addScalar("physicalProtocolCode",StandardBasicTypes.STRING)
		.addScalar("iconUrl",StandardBasicTypes.STRING).addScalar("unReadNum",StandardBasicTypes.INTEGER)
		.setResultTransformer(Transformers.aliasToBean(TerminalDto.class));
		setParameters(query, params);
		// Same zero-based paging and total count as the product listing.
		if(pageInfo != null){
			query.setFirstResult(pageInfo.getPageSize()*pageInfo.getPageNumber());
			query.setMaxResults(pageInfo.getPageSize());
			//计算总记录数
			pageInfo.setTotalNumber(count(sqlStr, params));
		}
		
		List<TerminalDto> terminalList = query.getResultList();
		if(terminalList!=null && terminalList.size()!=0){
			return terminalList;
		}
		
		return null;
	}

	/**
	 * Obtains an id/secret pair from TerminalService first, because both must be set on the
	 * terminal before it is saved.
	 */
	@Override
	public Terminal addTerminal(Terminal terminal) {
		//调用终端服务获取密钥
		ResourceSecret resourceSecret = terminalService.findResourceSecret();
		// The resource id is the constant prefix followed by the generated id.
		terminal.setResourceId("415050" + resourceSecret.getResourceId());
		terminal.setResourceSecret(resourceSecret.getResourceSecret());
		// The saved terminal comes from TerminalService, not the argument itself.
		return terminalService.addTerminal(terminal);
	}
}
