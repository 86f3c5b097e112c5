/*
 * Tests saving device events through the REST endpoints and the upload service, then querying them
 * by time window, device name and user name. The test creates three devices of one product, gives
 * A an IMEI and makes a new user the creator of A and B. rootCauseMessage unwraps an exception
 * down to its innermost cause so that messages thrown inside request handling can be compared.
 * day() and DAY are also used by TerminalDataPointServiceTest.
 */
package com.ai.bss.terminal;

import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.service.TerminalEventUploadService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class TerminalEventControllerTest extends ApiTestSupport {

    private static final long DAY = 24 * 3600 * 1000L;

    @Autowired
    TerminalEventUploadService uploadService;

    /**
     * Returns null when the call completes; otherwise it follows getCause to the last link and
     * returns that message.
     */
    static String rootCauseMessage(Callable<?> c) {
        try {
            c.call();
        } catch (Throwable t) {
            while (t.getCause() != null) {
                t = t.getCause();
            }
            return t.getMessage();
        }
        return null;
    }

    static JSONObject event(String resourceId, long time, String detail) {
        JSONObject e = new JSONObject();
        e.put("resourceId", resourceId);
        e.put("eventTime", time);
        e.put("detailInfo", detail);
        return e;
    }

    /**
     * Formats in the JVM's default time zone to the second, the form sent as startTime and
     * endTime.
     */
    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    JSONObject query(String name, long from, long to) throws Exception {
        JSONObject dto = new JSONObject();
        dto.put("resourceName", name);
        // A negative from leaves startTime null, which the last check uses to provoke the refusal.
        dto.put("startTime", from < 0 ? null : day(from));
        dto.put("endTime", day(to));
        JSONObject req = new JSONObject();
        req.put("businessParams", dto);
        req.put("pageNumber", 1);
        req.put("pageSize", 10);
        return postJson("/dmp/terminalEvent/queryTerminalEvent", req);
    }

    /** E1, E2, E4 and S16 with three devices and events over two days. */
    @Test
    public void saveAndQueryEvents() throws Exception {
        long u = unique(), now = System.currentTimeMillis();
        long specId = newProduct("事件产品" + u, 701002001L, 701003001L);
        String a = newTerminal(specId, "事件设备A" + u);
        String b = newTerminal(specId, "事件设备B" + u);
        String c = newTerminal(specId, "事件设备C" + u);
        jdbcTemplate.update("update res_terminal set IMEI = ? where RESOURCE_ID = ?", "IMEI" + u, a);
        jdbcTemplate.update("insert into sec_aiot.sec_user (USER_ID, NICK_NAME) values (?, ?)", "u" + u, "用户" + u);
        jdbcTemplate.update("update res_terminal set CREATE_OP_ID = ? where RESOURCE_ID in (?, ?)", "u" + u, a, b);

        // E1: enriched with the device's product, name and IMEI; an unknown device is refused
        JSONObject saved = postJson("/dmp/terminalEvent/saveTerminalEvent", event(a, now - DAY, "a1"));
        // This endpoint's response is read as the saved event itself, with the product id, the
        // device name and the IMEI added.
        assertEquals(String.valueOf(specId), saved.getString("resourceSpecId"));
        assertEquals("事件设备A" + u, saved.getString("resourceName"));
        assertEquals("IMEI" + u, saved.getString("imei"));
        assertEquals("设备不存在！", rootCauseMessage(() -> postJson("/dmp/terminalEvent/saveTerminalEvent",
                event("nope" + u, now, "x"))));

        // E2: an array (with an unknown device, skipped with what follows it) and a single event
        JSONArray arr = new JSONArray(Arrays.<Object>asList(event(b, now - DAY, "b1"), event(b, now, "b2"),
                event("nope" + u, now, "x"), event(b, now, "b3")));
        // Only b1 and b2 are expected to be stored from this array, yet the call still reports
        // "0".
        assertEquals("0", postJson("/dmp/terminalEvent/saveTerminalEventData", arr.toJSONString())
                .getString("resultCode"));
        // The same endpoint also accepts a single object in place of an array.
        postJson("/dmp/terminalEvent/saveTerminalEventData", event(c, now, "c1").toJSONString());

        // S16: the ES writer enriches the same way and refuses an unknown device
        TerminalEvent es = new TerminalEvent();
        es.setResourceId(a);
        es.setDetailInfo("a2");
        // This event is stored without an eventTime.
        assertEquals("事件设备A" + u, uploadService.saveTerminalEventES(es).getResourceName());
        es.setResourceId("nope" + u);
        assertEquals("设备不存在！", rootCauseMessage(() -> uploadService.saveTerminalEventES(es)));

        // E4: the time window over both days, the name and user filters, the display names
        JSONObject all = query(String.valueOf(u), now - 2 * DAY, now + 60000);
        assertEquals(all.toJSONString(), 5L, (long) all.getLong("total"));
        JSONObject first = all.getJSONArray("result").getJSONObject(0);
        assertEquals("事件产品" + u, first.getString("resourceSpecName"));
        // Starting half a day ago leaves out b1 from yesterday, so only b2 remains, carrying the
        // creator's nick as userName.
        JSONObject today = query("事件设备B" + u, now - DAY / 2, now + 60000);
        assertEquals("b2", today.getJSONArray("result").getJSONObject(0).getString("detailInfo"));
        assertEquals(1, today.getJSONArray("result").size());
        assertEquals("用户" + u, today.getJSONArray("result").getJSONObject(0).getString("userName"));

        JSONObject dto = new JSONObject();
        dto.put("userName", "用户" + u);
        dto.put("startTime", day(now - 2 * DAY));
        dto.put("endTime", day(now + 60000));
        JSONObject req = new JSONObject();
        req.put("businessParams", dto);
        // Only A and B have this creator, so a1, a2, b1 and b2 match: 4. This request sets no page
        // fields.
        assertEquals(4L, (long) postJson("/dmp/terminalEvent/queryTerminalEvent", req).getLong("total"));
        // a later page still reports the query's total, not its own row count
        req.put("pageNumber", 2);
        // Page 2 of size 3 over 4 rows holds a single row.
        req.put("pageSize", 3);
        JSONObject second = postJson("/dmp/terminalEvent/queryTerminalEvent", req);
        assertEquals(1, second.getJSONArray("result").size());
        assertEquals(4L, (long) second.getLong("total"));
        // a missing time window is refused
        assertEquals("时间不能为空", rootCauseMessage(() -> query(String.valueOf(u), -1, now)));
    }
}
