/*
 * Enriches an incoming device data point with details of its terminal, message spec and product,
 * stores it in Elasticsearch through TerminalEventParseESService, posts it to a linkage URL on a
 * background thread, and, when enabled, merges its output values into a device twin held in Redis.
 * saveTerminalDataPoint drives the flow: it looks up the terminal, then the message spec, then the
 * resource spec, and a missing one of these throws BaseException before anything is stored. The
 * twin written by saveDeviceTwin is one JSON object under DEVICE_TWINS_PREFIX plus the resource
 * id, keyed by characteristic code. findDeviceAttributesValue reads that same key back as a list
 * of per-property objects.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.util.DateUtils;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.dto.CharacteristicSpecDto;
import com.ai.bss.resource.spec.dto.TerminalMessageSpecDto;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.ResourceSpecModelService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.service.TerminalEventParseESService;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalDataPointService;
import com.ai.bss.terminal.service.TerminalService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TerminalDataPointServiceImpl implements TerminalDataPointService {

    private static final Logger log = LoggerFactory.getLogger(TerminalDataPointServiceImpl.class);

    @Autowired
    TerminalService terminalService;
    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;
    @Autowired
    ResourceSpecService resourceSpecService;
    @Autowired
    ResourceSpecModelService resourceSpecModelService;
    @Autowired
    TerminalEventParseESService terminalEventParseESService;
    /**
     * Target of the JSON POST made after each ES save; falls back to the literal "Empty" when the
     * property is unset.
     */
    @Value("${linkage.handleDataPoint.url:Empty}")
    private String linkageDataPointUrl;
    /**
     * The twin is updated only when this equals TerminalConsts.DEVICE_TWINS_ENABLED_OPEN; the
     * "Empty" default keeps the field non-null.
     */
    @Value("${aiot.device.twin.enabled:Empty}")
    private String deviceTwinEnabled;
    /**
     * Holds the device twin objects that saveDeviceTwin writes and findDeviceAttributesValue
     * reads.
     */
    @Resource
    private RedisCacheUtil redisCacheUtil;


    /**
     * Fills derived fields into the given object in place and returns that same object. A
     * BaseException raised inside the ES save is logged, not rethrown, so the twin step still runs
     * after it.
     */
    @Override
    public TerminalDataPoint saveTerminalDataPoint(TerminalDataPoint terminalDataPoint) {
        Timestamp eventTime = terminalDataPoint.getEventTime();
        log.debug("\n\n\n\n获得原始数据" + terminalDataPoint.toJSONString());
        // A missing event time defaults to now, so the formatted string and the twin update time
        // always have a value.
        if (terminalDataPoint.getEventTime() == null) {
            eventTime = new Timestamp(System.currentTimeMillis());
            terminalDataPoint.setEventTime(eventTime);
        }
        // A new SimpleDateFormat is built on each call because instances are not safe to share
        // across threads.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        terminalDataPoint.setEventTimeStr(sdf.format(eventTime));

        Terminal terminal = terminalService.findTerminalSimpleByResoureId(terminalDataPoint.getResourceId());
        if (terminal == null) {
            throw new BaseException("设备ID无效！");
        }
        // The data point id reuses the terminal event id.
        terminalDataPoint.setDataPointId(terminalDataPoint.getTerminalEventId());
        terminalDataPoint.setResourceName(terminal.getResourceName());
        //校验事件
        log.debug("---------------------" + terminalDataPoint.getMessageTopic() + "-----------" + terminal.getSpecId());

        // The lookup is scoped by topic and by the terminal's product spec id, so the same topic
        // under another product yields a different spec or null.
        TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService.findByMessageTopicAndResoureSpecId(terminalDataPoint.getMessageTopic(), terminal.getSpecId());

        if (terminalMessageSpec == null) {
            throw new BaseException("messageTopic或eventSpecId不正确！");
        }
        // Keeps the matched spec's own id, because terminalMessageSpec may be replaced by its
        // parent below and saveDeviceTwin needs the original id.
        long terminalMessageSpecId = 0l;
        if (terminalMessageSpec != null) {
            terminalDataPoint.setEventSpecName(terminalMessageSpec.getSpecName());
            terminalDataPoint.setEventSpecId(String.valueOf(terminalMessageSpec.getSpecId()));
            terminalMessageSpecId = terminalMessageSpec.getSpecId();
            log.debug("=============" + JSONObject.toJSONString(terminalMessageSpec));
        }

        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());
        if (resourceSpec == null) {
            log.error("该设备无产品信息！");
            throw new BaseException("该设备无产品信息！");
        }
        terminalDataPoint.setResourceSpecId(String.valueOf(resourceSpec.getSpecId()));
        terminalDataPoint.setSpecName(resourceSpec.getSpecName());

        // When the spec has a parent (upSpecId), the parent's name and id become the event type
        // name and the message type id, and the variable now refers to the parent.
        if (terminalMessageSpec.getUpSpecId() != null) {
            terminalMessageSpec = terminalMessageSpecService.findTerminalMessageSpecById(terminalMessageSpec.getUpSpecId());
            if (terminalMessageSpec != null) {
                terminalDataPoint.setEventTypeName(terminalMessageSpec.getSpecName());
                terminalDataPoint.setMessageTypeId(String.valueOf(terminalMessageSpec.getSpecId()));
            }
        }

        // The ES save and the linkage call are started before the twin is updated.
        saveEventDataToEs(terminalDataPoint);
        log.debug("deviceTwinEnabled============" + deviceTwinEnabled);

        if (TerminalConsts.DEVICE_TWINS_ENABLED_OPEN.equals(deviceTwinEnabled)) {
            saveDeviceTwin(terminalDataPoint, terminalMessageSpecId, terminal);
        }
        return terminalDataPoint;
    }

    /**
     * 保存事件数据
     *
     * @param terminalDataPoint
     */
    private void saveEventDataToEs(TerminalDataPoint terminalDataPoint) {
        // Only BaseException is caught here; any other runtime failure from the ES service
        // propagates to saveTerminalDataPoint.
        try {
            log.debug("save event data:" + terminalDataPoint);
            Map<String, Double> parseParamMap = terminalDataPoint.getParseParamMap();
            // With parsed parameters present, the bean is turned into a JSON map and each
            // parameter becomes a top-level key, replacing any bean property of the same name. For
            // example, {"temperature": 21.5} is stored beside resourceId and the other fields.
            if (!CollectionUtils.isEmpty(parseParamMap)) {
                log.debug("parseParamMap:" + parseParamMap);
                JSONObject beanMap = JSON.parseObject(JSON.toJSONString(terminalDataPoint));
                log.debug("beanMap:" + beanMap);
                beanMap.putAll(parseParamMap);
                log.debug("save event data add param:" + beanMap);
                terminalEventParseESService.saveTerminalEventDataParseForES(beanMap);
            } else {
                // 直接保存事件数据
                log.debug("terminalDataPoint:" + terminalDataPoint);
                // Without parsed parameters, the bean itself is saved.
                terminalEventParseESService.saveTerminalEventDataParseForES(terminalDataPoint);
            }

            //调用联动处理上报事件
            new Thread(new Runnable() {
                // One new thread per data point lets the caller return without waiting for the
                // linkage service. The URL is captured when the thread object is built.
                final String url = linkageDataPointUrl;
                final Map<String, String> data = new HashMap<>(2);

                // Creates a default client, posts the data point as UTF-8 JSON and logs the
                // response. The finally block closes the response and then the client, and an
                // IOException is only logged, so nothing reaches the caller.
                @Override
                public void run() {
                    //定义请求的参数
                    HttpClient httpClient = null;
                    CloseableHttpResponse response = null;
                    try {
                        //创建httpClient对象
                        httpClient = HttpClients.createDefault();
                        //创建post请求
                        HttpPost httpPost = new HttpPost(url);
                        //添加请求头信息
                        httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
                        //设置请求体
                        StringEntity se = new StringEntity(JSONObject.toJSONString(terminalDataPoint), Charset.forName("UTF-8"));
                        //设置请求的内容
                        httpPost.setEntity(se);
                        log.error("开启新线程执行:" + url + ",执行参数：" + JSONObject.toJSONString(se));
                        //执行请求
                        response = (CloseableHttpResponse) httpClient.execute(httpPost);
                        log.error("开启新线程执行联动处理，线程名为:" + Thread.currentThread().getName() + ",执行参数：" + JSONObject.toJSONString(response));
                    } catch (IOException e) {
                        log.error("执行联动处理 Exception: ", e.getMessage());
                    } finally {
                        if (response != null) {
                            //释放资源
                            try {
                                response.close();
                            } catch (Exception e) {
                                log.error("sendPost response.close Exception: ", e.getMessage());
                            }
                        }
                        //释放客户端及其连接池
                        HttpClientUtils.closeQuietly(httpClient);
                    }
                }
            }).start();
        } catch (BaseException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Copies the values named by the message spec's output parameters from the data point's "data"
     * object into the twin. It returns without writing when the spec DTO, its parameter list, the
     * parsed JSON or its "data" object is missing. Entries for codes not in the list are kept, and
     * entries for the same code are replaced.
     */
    private void saveDeviceTwin(TerminalDataPoint terminalDataPoint, long terminalMessageSpecId, Terminal terminal) {
        TerminalMessageSpecDto terminalMessageSpecDto = resourceSpecModelService.findTerminalMessageSpecDto(terminalMessageSpecId);
        log.debug("saveDeviceTwin terminalMessageSpecDto=" + JSONObject.toJSONString(terminalMessageSpecDto));
        if (terminalMessageSpecDto == null) {
            return;
        }
        List<CharacteristicSpecDto> list = terminalMessageSpecDto.getEventOutputParams();

        if (list == null || list.size() <= 0) {
            return;
        }
        //存入设备孪生信息

        String twinKey = TerminalConsts.DEVICE_TWINS_PREFIX + terminal.getResourceId();

        // On a device's first data point, the twin starts out holding only the device id entry.
        JSONObject mapTwin = (JSONObject) redisCacheUtil.get(twinKey);
        if (mapTwin == null) {
            mapTwin = new JSONObject();
            mapTwin.put(TerminalConsts.DEVICE_TWINS_DETAIL_DEVICE_ID, terminal.getResourceId());
        }
        JSONObject data = null;
        try {
            // The value is expected to look like {"data":{"temp":"21"}}; a parse error is logged
            // and leaves data null, which ends the method below.
            JSONObject jsonObject = JSONObject.parseObject(terminalDataPoint.getDataPointValue());
            if (jsonObject.isEmpty()) {
                return;
            }
            data = jsonObject.getJSONObject("data");

        } catch (Exception e) {
            log.error("保存事件参数到设备孪生转换json格式失败，error=", e.getMessage());
        }
        if (data == null) {
            return;
        }
        // Each output parameter gets an entry even when data lacks its code. For example, codes
        // temp and hum with data {"temp":21} store "21" for temp and null for hum.
        for (CharacteristicSpecDto characteristicSpecDto : list) {
            String charSpecCode = characteristicSpecDto.getCharSpecCode();
            String charSpecName = characteristicSpecDto.getCharSpecName();
            JSONObject map = new JSONObject();
            map.put(TerminalConsts.DEVICE_TWINS_DETAIL_PROPERTIY_ID, characteristicSpecDto.getCharSpecId());
            map.put(TerminalConsts.DEVICE_TWINS_DETAIL_PROPERTIY_CODE, charSpecCode);
            map.put(TerminalConsts.DEVICE_TWINS_DETAIL_PROPERTIY_NAME, charSpecName);
            map.put(TerminalConsts.DEVICE_TWINS_DETAIL_PROPERTIY_VALUE, data.getString(charSpecCode));

            map.put(TerminalConsts.DEVICE_TWINS_DETAIL_UPDATE_TIME, DateUtils.formatDate(terminalDataPoint.getEventTime()));
            map.put(TerminalConsts.DEVICE_TWINS_DETAIL_MESSAGE_SPEC_ID, terminalMessageSpecId);
            mapTwin.put(charSpecCode, map);
        }
        log.debug("saveDeviceTwin twinKey=" + twinKey + ",mapTwin=" + mapTwin);
        // The whole merged twin object is written back under the same key.
        redisCacheUtil.setValueByKey(twinKey, mapTwin);

    }

    /**
     * Returns the per-property twin entries for a device, or an empty list when no twin is cached.
     * A blank id throws BaseException before Redis is read.
     */
    @Override
    public List<JSONObject> findDeviceAttributesValue(String deviceId) {
        log.debug("findDeviceAttributesValue===========");
        if (StringUtils.isEmpty(deviceId)) {
            log.error("参数deviceId不能为空！");
            throw new BaseException("参数deviceId不能为空！");
        }
        //读取设备孪生信息

        String twinKey = TerminalConsts.DEVICE_TWINS_PREFIX + deviceId;

        JSONObject mapTwin = (JSONObject) redisCacheUtil.get(twinKey);
        log.debug("findDeviceAttributesValue===========" + mapTwin);
        List<JSONObject> list = new ArrayList<>();
        if (mapTwin == null) {
            return list;
        }

        for (Map.Entry entry : mapTwin.entrySet()) {
            // Only values that are JSON objects are collected, so plain scalar entries of the twin
            // are left out.
            if (entry.getValue() instanceof JSONObject) {
                // Each entry is re-serialized and parsed into a new JSONObject, so the returned
                // items are separate from the map read from the cache.
                list.add(JSON.parseObject(JSONObject.toJSONString(entry.getValue())));
            }
        }
        return list;
    }
}
