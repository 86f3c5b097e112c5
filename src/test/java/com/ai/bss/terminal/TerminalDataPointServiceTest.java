package com.ai.bss.terminal;

import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.service.TerminalDataPointService;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.ai.bss.terminal.TerminalEventControllerTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TerminalDataPointServiceTest extends ApiTestSupport {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Autowired
    TerminalDataPointService dataPointService;

    /**
     * Inserts a spec and reads back max(SPEC_ID) for the topic, so the newest row for that topic
     * is returned; a null upSpecId gives a spec with no parent.
     */
    long messageSpec(String topic, long specId, Long upSpecId) {
        jdbcTemplate.update("insert into res_terminal_message_spec (SPEC_NAME, MESSAGE_TOPIC, RESOURCE_SPEC_ID, "
                + "UP_SPEC_ID) values (?, ?, ?, ?)", "消息" + topic, topic, specId, upSpecId);
        return jdbcTemplate.queryForObject("select max(SPEC_ID) from res_terminal_message_spec where MESSAGE_TOPIC = ?",
                Long.class, topic);
    }

    TerminalDataPoint point(String resourceId, String topic, long time, String temp) {
        TerminalDataPoint p = new TerminalDataPoint();
        p.setResourceId(resourceId);
        p.setMessageTopic(topic);
        p.setEventTime(new Timestamp(time));
        p.setTerminalEventId("ev" + unique());
        // The JSON value and the parse map carry the same temperature, for example the text "20.5"
        // and the number 20.5.
        p.setDataPointValue("{\"data\":{\"temp\":\"" + temp + "\"}}");
        p.setParseParamMap(Collections.singletonMap("temp", Double.valueOf(temp)));
        return p;
    }

    /**
     * Reads the first twin entry; each device here has only the one temp parameter.
     */
    static String temp(List<JSONObject> twin) {
        return twin.get(0).getString("propertyValue");
    }

    /** S15 (store, linkage POST, twin on and off) and E3 over the stored data points of two days. */
    @Test
    public void dataPointsTwinAndPage() throws Exception {
        long u = unique(), now = System.currentTimeMillis();
        long specId = newProduct("数据产品" + u, 701002001L, 701003001L);
        String a = newTerminal(specId, "数据设备A" + u);
        String b = newTerminal(specId, "数据设备B" + u);
        String topic = "prop" + u;
        long type = messageSpec("type" + u, specId, null);
        long msg = messageSpec(topic, specId, type);
        // The code 'temp' matches the key put in parseParamMap by point().
        jdbcTemplate.update("insert into rb_cha_spec (CHAR_SPEC_NAME, CHAR_SPEC_CODE) values (?, 'temp')", "温度" + u);
        jdbcTemplate.update("insert into res_message_spec_param (MESSAGE_SPEC_ID, CHAR_SPEC_ID) select ?, max(CHAR_SPEC_ID)"
                + " from rb_cha_spec where CHAR_SPEC_NAME = ?", msg, "温度" + u);

        // Holds up to 10 bodies; add() in the handler would throw past that.
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(10);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18086), 0);
        server.createContext("/linkage/handleDataPoint", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            // Copies the request body one byte at a time until read() returns -1.
            for (int n; (n = in.read()) >= 0; ) {
                body.write(n);
            }
            posts.add(body.toString("UTF-8"));
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        // The field is set on the target object because the autowired bean may be a proxy.
        Object target = AopTestUtils.getTargetObject(dataPointService);
        try {
            // The saved point is a day old and is expected back with the names of the message
            // spec, its up spec, the product and the device.
            TerminalDataPoint saved = dataPointService.saveTerminalDataPoint(point(a, topic, now - DAY, "20.5"));
            assertEquals("消息" + topic, saved.getEventSpecName());
            assertEquals("消息type" + u, saved.getEventTypeName());
            assertEquals("数据产品" + u, saved.getSpecName());
            assertEquals("数据设备A" + u, saved.getResourceName());
            // poll waits up to 10 seconds and returns null if no POST arrived, which the next
            // assertion reports.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull("no linkage post", post);
            assertEquals(a, JSONObject.parseObject(post).getString("resourceId"));
            assertEquals("20.5", temp(dataPointService.findDeviceAttributesValue(a)));

            // With the twin switched off, a newer 30.0 for device a leaves its twin at 20.5; once
            // it is back on, b's twin becomes 25.0.
            ReflectionTestUtils.setField(target, "deviceTwinEnabled", "0");
            dataPointService.saveTerminalDataPoint(point(a, topic, now, "30.0"));
            assertEquals("20.5", temp(dataPointService.findDeviceAttributesValue(a)));
            ReflectionTestUtils.setField(target, "deviceTwinEnabled", "1");
            dataPointService.saveTerminalDataPoint(point(b, topic, now, "25.0"));
            assertEquals("25.0", temp(dataPointService.findDeviceAttributesValue(b)));
        } finally {
            ReflectionTestUtils.setField(target, "deviceTwinEnabled", "1");
            server.stop(0);
        }
        // An unknown device yields an empty list rather than an error, unlike an empty id.
        assertTrue(dataPointService.findDeviceAttributesValue("none" + u).isEmpty());
        assertEquals("参数deviceId不能为空！", error(() -> dataPointService.findDeviceAttributesValue("")));
        assertEquals("设备ID无效！", error(() -> dataPointService.saveTerminalDataPoint(point("no" + u, topic, now, "1"))));
        assertEquals("messageTopic或eventSpecId不正确！",
                error(() -> dataPointService.saveTerminalDataPoint(point(a, "x" + u, now, "1"))));

        // E3: device A's two points, newest first, one per page; the time window keeps today's
        JSONObject dto = new JSONObject();
        // Page 2 of size 1, with newest first, holds a's older point, 20.5.
        dto.put("resourceIdInArr", Collections.singletonList(a));
        JSONObject req = new JSONObject();
        req.put("businessParams", dto);
        req.put("pageNumber", 2);
        req.put("pageSize", 1);
        JSONObject page = postJson("/dmp/terminalEvent/findTerminalEventParseForPage", req);
        assertEquals(2L, (long) page.getLong("total"));
        assertEquals(20.5, page.getJSONArray("result").getJSONObject(0).getDoubleValue("temp"), 0);
        // The window starts half a day ago, so a's day-old point drops out; the name filter
        // matches both devices, leaving a's 30.0 and b's 25.0 from now, total 2.
        dto.put("startTime", day(now - DAY / 2));
        dto.put("resourceIdInArr", null);
        dto.put("resourceName", String.valueOf(u));
        req.put("pageNumber", 1);
        page = postJson("/dmp/terminalEvent/findTerminalEventParseForPage", req);
        assertEquals(2L, (long) page.getLong("total"));
    }
}
