/*
 * Serves paged terminal event searches. Events come from Elasticsearch through EsService, and each
 * event is then given its spec name, resource name and user name from database rows read with
 * native SQL. When the request names a spec, resource or user, the database is queried first with
 * those fuzzy filters, and the matching resource and spec ids become filters on the Elasticsearch
 * search. Otherwise all terminals are loaded once into a map keyed by resource id. That map is
 * shared across calls, and it grows as events for unseen resources trigger single-resource
 * lookups.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.jpa.elastic.model.TimeInfo;
import com.ai.bss.es.esmanage.service.EsService;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.event.model.ResTerminalUserDto;
import com.ai.bss.terminal.event.model.TerminalEventDto;
import com.ai.bss.terminal.service.TerminalLiaoningEventService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TerminalLiaoningEventServiceImpl implements TerminalLiaoningEventService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TerminalLiaoningEventServiceImpl.class);
    @Autowired
    EntityManager entityManager;
    @Autowired
    EsService esService;
    /**
     * Shared cache of terminal rows keyed by resource id. It is loaded in full only while empty
     * and is not cleared in this class, so later calls reuse rows loaded earlier.
     */
    private Map<String,ResTerminalUserDto> terminalDtoMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * 查询辽宁终端事件信息
     */
    @Override
    public ResponseResult findTerminalEventData(TerminalEventDto terminalEventDto,int pageNumber,int pageSize) {
        //开始时间和结束时间
        long startTime = getTimeStamp(terminalEventDto.getStartTime());
        long endTime = getTimeStamp(terminalEventDto.getEndTime());
        // Converts a one-based page into a zero-based offset: pageNumber 3 with pageSize 20 gives
        // 40. Both times must be present and in yyyy-MM-dd HH:mm:ss form, or getTimeStamp throws.
        int startNumber = (pageNumber-1) * pageSize ;
        //如果终端名称、终端类型、使用人为空，查询所有事件信息
        if( StringUtils.isAllEmpty(terminalEventDto.getResourceSpecName(),terminalEventDto.getResourceName(),terminalEventDto.getUserName())){
            // If the full load returns null, meaning no rows, the map stays empty and the next
            // unfiltered call tries again.
            if ( MapUtils.isEmpty(terminalDtoMap)){
                List<ResTerminalUserDto> resourceUserDtoList = getResourceIdsForMysql(null,null,null,null);
                //将资源数据转成对应的键值对Map  key：resourceId value：ResTerminalUserDto
                if (resourceUserDtoList != null) {
                    // The merge function keeps the first row when a resource id repeats; toMap
                    // without one would throw IllegalStateException.
                    terminalDtoMap = Collections.synchronizedMap(resourceUserDtoList.stream().collect(Collectors.toMap(ResTerminalUserDto::getResourceId, a -> a,
                            (k1, k2) -> k1,HashMap::new)));
                }
            }
            //查询指定条件资源数据
        }else {
            //获取对应的 resourceId和resourceSpecId  名称模糊查询
            List<ResTerminalUserDto> resourceUserList = getResourceIdsForMysql(terminalEventDto.getResourceSpecName(),terminalEventDto.getResourceName(),terminalEventDto.getUserName(),null);
            //如果资源信息为空直接返回空数组
            if (CollectionUtils.isEmpty(resourceUserList)){
                // No matching resource means no event can match, so Elasticsearch is not queried.
                return ResponseResult.sucess(0L, new ArrayList<>());
            }
            List<String> terminalIdList = resourceUserList.stream().map(ResTerminalUserDto::getResourceId).collect(Collectors.toList());
            terminalEventDto.setResourceIdInArr(terminalIdList);

            // Spec ids are deduplicated because many resources can share one spec.
            List<String> resourceSpecIdList = resourceUserList.stream().map(ResTerminalUserDto::getSpecId).distinct().collect(Collectors.toList());
            terminalEventDto.setResourceSpecIdInArr(resourceSpecIdList);
        }

        //从es中获取辽宁终端事件数据
        ResponseResult page = getEventDataForEs(terminalEventDto,startTime,endTime,startNumber,pageSize);
        // The cast holds because both branches of getEventDataForEs return a list of JSONObject.
        List<JSONObject> result = (List<JSONObject>) page.getResult();
        for(JSONObject json:result){
            String resourceId = json.getString("resourceId");
            ResTerminalUserDto resTerminalUserDto = terminalDtoMap.get(resourceId);
            // On a cache miss, the single resource is looked up by exact id and cached. Events
            // whose resource is not found keep only their Elasticsearch fields.
            if ( resTerminalUserDto == null){
                //查询不到，则查询单个终端数据
                List<ResTerminalUserDto> resourceUserList = getResourceIdsForMysql(null,null,null,resourceId);
                if ( CollectionUtils.isNotEmpty(resourceUserList)){
                    resTerminalUserDto = resourceUserList.get(0);
                    terminalDtoMap.put(resTerminalUserDto.getResourceId(),resTerminalUserDto);
                }else {
                    //未找到，跳过
                    continue;
                }
            }
            json.put("resourceSpecName",resTerminalUserDto.getSpecName());
            json.put("resourceName",resTerminalUserDto.getResourceName());
            json.put("userName",resTerminalUserDto.getUserName());
        }
        return page;
    }

    //将日期时间字符串转换为时间戳
    private long getTimeStamp(String dateTimeString){
        // Parsing uses the JVM default time zone and returns epoch milliseconds. A new formatter
        // per call keeps SimpleDateFormat, which is not thread-safe, from being shared between
        // requests.
        if ( StringUtils.isEmpty(dateTimeString)){
            throw new RuntimeException("时间不能为空");
        }
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date date = sdf.parse(dateTimeString);
            return date.getTime();
        } catch (ParseException e) {
            LOGGER.error("时间转换异常",e);
            throw new RuntimeException("时间格式错误");
        }

    }

    /**
     * 根据指定查询条件获取对应的ResTerminalUserDto，无数据时返回null
     */
    private List<ResTerminalUserDto> getResourceIdsForMysql(String resourceSpecName,String resourceName, String userName,String resourceId){
        // Only non-template specs with DATA_STATUS '1' qualify. The user name is the creator's
        // nick name from a left join, so terminals without a matching user still appear with a
        // null userName.
        StringBuilder sqlValue = new StringBuilder(" select rs.SPEC_ID specId,s.SPEC_NAME specName,t.RESOURCE_ID resourceId,t.resource_name resourceName,u.NICK_NAME userName  ");
        sqlValue.append(" from res_resource_spec rs join cb_spec s on rs.SPEC_ID = s.SPEC_ID ");
        sqlValue.append(" join res_terminal t on t.SPEC_ID = rs.SPEC_ID ");
        sqlValue.append(" left join sec_aiot.sec_user u on u.USER_ID=t.CREATE_OP_ID ");
        sqlValue.append(" where rs.IS_TEMPLATE <> '1' and s.DATA_STATUS ='1' ");
        //查询条件使用参数绑定
        List<Object> params = new ArrayList<>();
        if(StringUtils.isNotEmpty(resourceSpecName)){
            sqlValue.append(" and s.SPEC_NAME like ? ");
            // Name filters match substrings: resourceName "pump" binds "%pump%". resourceId
            // matches exactly.
            params.add("%" + resourceSpecName + "%");
        }
        if(StringUtils.isNotEmpty(resourceName)){
            sqlValue.append(" and t.RESOURCE_NAME like ? ");
            params.add("%" + resourceName + "%");
        }
        if(StringUtils.isNotEmpty(userName)){
            sqlValue.append(" and u.NICK_NAME like ? ");
            params.add("%" + userName + "%");
        }
        if(StringUtils.isNotEmpty(resourceId)){
            sqlValue.append(" and t.RESOURCE_ID = ? ");
            params.add(resourceId);
        }
        Query query = entityManager.createNativeQuery(sqlValue.toString());
        for (int i = 0; i < params.size(); i++) {
            query.setParameter(i + 1, params.get(i));
        }
        // Spec id is read as a String here, along with every other column, before aliasToBean
        // fills ResTerminalUserDto.
        query.unwrap(SQLQuery.class)
                .addScalar("specId", StandardBasicTypes.STRING)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .addScalar("userName", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(ResTerminalUserDto.class));
        List<ResTerminalUserDto> list = query.getResultList();
        // An empty result becomes null; callers test for it with CollectionUtils or a null check.
        if(list==null||list.size()==0){
            return null;
        }
        return list;
    }

    /**
     *从es中获取辽宁终端事件数据
     */
    private ResponseResult getEventDataForEs(TerminalEventDto terminalEventDto,long startTime, long endTime, int startNumber, int pageSize){
        //esClient
        String connectionName = "es_terminal_event";
        //用于模糊查询的map
        Map<String, String> fuzzyHashMap = new HashMap<>();
        // Both fuzzy fields are added even when their values are null.
        fuzzyHashMap.put("eventSpecName",terminalEventDto.getEventSpecName());
        fuzzyHashMap.put("detailInfo",terminalEventDto.getDetailInfo());
        //合集查询的map
        Map<String, List> batchHashMap = new HashMap<>();
        // Id lists are added only when non-empty, so an unfiltered search is bounded only by the
        // fuzzy fields and the time range.
        if (CollectionUtils.isNotEmpty(terminalEventDto.getResourceSpecIdInArr())){
            batchHashMap.put("resourceSpecId",terminalEventDto.getResourceSpecIdInArr());
        }
        if (CollectionUtils.isNotEmpty(terminalEventDto.getResourceIdInArr())){
            batchHashMap.put("resourceId",terminalEventDto.getResourceIdInArr());
        }
        //时间范围
        TimeInfo timeInfo = new TimeInfo();
        timeInfo.setFieldName("eventTime");
        // Times are passed as epoch-millisecond strings on eventTime, the same field used for
        // sorting.
        timeInfo.setStartTime(String.valueOf(startTime));
        timeInfo.setEndTime(String.valueOf(endTime));
        String sortField = "eventTime";
        //从es中查询数据
        ResponseResult responseResult = esService.findEsEntityListByFuzzy(connectionName, fuzzyHashMap, batchHashMap, timeInfo, startNumber, pageSize, sortField);
        // A null response becomes an empty success with total 0, so the caller can loop over the
        // result without a null check.
        if (responseResult == null){
            return ResponseResult.sucess(0L, new ArrayList<>());
        }else {
            // Round-trips the hits through JSON text so each becomes a fastjson JSONObject that
            // the caller can read and add fields to.
            return ResponseResult.sucess(responseResult.getTotal(), JSONArray.parseArray(JSONObject.toJSONString(responseResult.getResult()),JSONObject.class));
        }
    }
}
