/*
 * Tests the terminal-product endpoints under /dmp/terminal through MockMvc, using the request,
 * session and database helpers inherited from ApiTestSupport. Before each test, products() creates
 * three products that share a fresh tag and attaches devices to two of them. Each test then
 * filters by that tag, so products left by other tests don't change the totals, orderings or CSV
 * lines it checks. List endpoints return the three products newest first (c, b, a), while the CSV
 * export returns them oldest first. d6 also reads the operation log and the product tables
 * directly through jdbcTemplate to check what a delete left behind.
 */
package com.ai.bss.terminal;

import com.ai.abc.exception.BaseException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.util.NestedServletException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/** Products (/dmp/terminal): jobs D1-D7 through the controller. */
public class TerminalProductControllerTest extends ApiTestSupport {

    /**
     * Endpoint names are appended to this base, which already ends in a slash.
     */
    private static final String URL = "/dmp/terminal/";
    /**
     * A per-test prefix built from unique(), so a name search on it finds only the three products
     * made in products().
     */
    private String tag;
    /** a: MQTT direct device with 2 devices, b: LwM2M gateway with 1, c: MQTT without devices (newest). */
    private long a, b, c;

    /**
     * Runs before every test, so each test gets its own tagged products. Creating them in the
     * order a, b, c is what makes c the newest.
     */
    @Before
    public void products() {
        tag = "P" + unique();
        a = newProduct(tag + "温度A", 701002001L, 701003001L);
        b = newProduct(tag + "网关B", 701002004L, 701003003L);
        c = newProduct(tag + "门磁C", 701002001L, 701003001L);
        // Gives a two devices, b one and c none. These are the terminalCount values 2, 1 and 0 the
        // tests expect, and the reason d6 can delete c but not a.
        newTerminal(a, "d1");
        newTerminal(a, "d2");
        newTerminal(b, "d3");
    }

    /**
     * Fixes pageSize at 2, so the three tagged products fall into a page of 2 and a page of 1.
     * pageNumber may be null; d1 expects page 1 in that case.
     */
    private JSONObject page(Integer pageNumber, Object businessParams) throws Exception {
        JSONObject req = new JSONObject();
        req.put("pageNumber", pageNumber);
        req.put("pageSize", 2);
        req.put("businessParams", businessParams);
        return postJson(URL + "findTerminalProductList", req);
    }

    /**
     * Builds a one-key JSON body. The key goes through toString, so any object can serve as the
     * key.
     */
    private static JSONObject spec(Object key, Object value) {
        JSONObject o = new JSONObject();
        o.put(key.toString(), value);
        return o;
    }

    /**
     * Keeps rows in response order, so list equality in the tests also checks the ordering.
     */
    private static List<Long> ids(JSONArray rows) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            ids.add(rows.getJSONObject(i).getLong("specId"));
        }
        return ids;
    }

    @Test
    public void d1PagedListWithCountsAndTotal() throws Exception {
        // Page 1 of size 2 holds the two newest products, c and b, while total still counts all 3.
        JSONObject first = page(1, spec("specIdOrName", tag));
        assertEquals(first.toJSONString(), 3L, (long) first.getLong("total"));
        assertEquals(Arrays.asList(c, b), ids(first.getJSONArray("result")));
        // Page 2 holds only the remaining product, a, and reports the same total.
        JSONObject second = page(2, spec("specIdOrName", tag));
        assertEquals(3L, (long) second.getLong("total"));
        JSONObject row = second.getJSONArray("result").getJSONObject(0);
        assertEquals(a, (long) row.getLong("specId"));
        assertEquals(2, (int) row.getInteger("terminalCount"));
        assertEquals("MQTT", row.getString("physicalProtocolDisplay"));
        // createDateStr must have the form yyyy-MM-dd HH:mm:ss, for example 2000-01-31 08:05:09.
        assertTrue(row.getString("createDateStr"), row.getString("createDateStr").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // an id matches (a name holding its digits may too), a product type filters, a missing page number gives page 1
        assertTrue(ids(page(1, spec("specIdOrName", String.valueOf(b))).getJSONArray("result")).contains(b));
        JSONObject gateways = spec("specIdOrName", tag);
        // Adds b's product-type code to the tag filter, which leaves only b.
        gateways.put("resourceSpecType", 701003003L);
        assertEquals(Arrays.asList(b), ids(page(null, gateways).getJSONArray("result")));
        // a non-admin of another user and org sees none of these products
        session = new String[]{"X-User-Id", "1", "X-Org-Id", "2", "X-Is-Admin", "false"};
        // total is 0 as well as the rows being empty, so the user and org restriction applies to
        // the count query too.
        JSONObject other = page(1, spec("specIdOrName", tag));
        assertEquals(0L, (long) other.getLong("total"));
        assertTrue(other.getJSONArray("result").isEmpty());
    }

    @Test
    public void d2AllProducts() throws Exception {
        // resultCode "0" marks success. containsAll is used because the shared database can hold
        // products from other tests.
        JSONObject all = getJson(URL + "findResourceSpecAll");
        assertEquals("0", all.getString("resultCode"));
        assertTrue(ids(all.getJSONArray("result")).containsAll(Arrays.asList(a, b, c)));
    }

    @Test
    public void d3ExportCsv() throws Exception {
        // The export is a GET with query parameters, and the user and admin headers are set
        // directly on this request.
        MockHttpServletResponse res = mockMvc.perform(get(URL + "exportTerminalProductList")
                .param("specName", tag).header("X-User-Id", "9001").header("X-Is-Admin", "true"))
                .andReturn().getResponse();
        assertEquals(200, res.getStatus());
        assertTrue(res.getContentType().startsWith("text/csv"));
        // The file name is sent in the percent-encoded UTF-8 filename* form, so non-ASCII names
        // survive in the header.
        assertTrue(res.getHeader("Content-Disposition"), res.getHeader("Content-Disposition")
                .contains("filename*=UTF-8''%E7%89%A9%E8%81%94%E7%BD%91%E4%BA%A7%E5%93%81"));
        // The body starts with a UTF-8 byte order mark, so spreadsheet programs read the Chinese
        // text correctly. split drops the trailing empty string after the final CRLF, so the
        // header plus 3 rows gives exactly 4 elements.
        String[] lines = new String(res.getContentAsByteArray(), StandardCharsets.UTF_8).split("\r\n");
        assertEquals("\uFEFF产品ID,产品名称,产品型号,产品密钥,通讯协议,设备数,添加时间", lines[0]);
        assertEquals(4, lines.length);
        // oldest first: the query's order reversed
        String[] first = lines[1].split(",", -1);
        // Columns: id, name, empty model, key "pk" plus id, protocol display, device count. The
        // time column is checked separately.
        assertEquals(Arrays.asList(String.valueOf(a), tag + "温度A", "", "pk" + a, "MQTT", "2"),
                Arrays.asList(first).subList(0, 6));
        assertTrue(first[6].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The rows go a, b, c with device counts 2, 1, 0, the reverse of the list endpoints' c, b,
        // a.
        assertTrue(lines[2].startsWith(b + "," + tag + "网关B,,pk" + b + ",LwM2M,1,"));
        assertTrue(lines[3].startsWith(c + "," + tag + "门磁C,,pk" + c + ",MQTT,0,"));
        // no match: the header alone
        String none = new String(mockMvc.perform(get(URL + "exportTerminalProductList").param("specName", tag + "无"))
                .andReturn().getResponse().getContentAsByteArray(), StandardCharsets.UTF_8);
        // Comparing the whole string also proves that the header line itself ends with CRLF.
        assertEquals("\uFEFF产品ID,产品名称,产品型号,产品密钥,通讯协议,设备数,添加时间\r\n", none);
    }

    @Test
    public void d4OneProduct() throws Exception {
        JSONObject found = postJson(URL + "findTerminalProduct", spec("specId", a));
        assertEquals(tag + "温度A", found.getJSONObject("result").getString("specName"));
        assertEquals(2, (int) found.getJSONObject("result").getInteger("terminalCount"));
        // An unknown id is answered with a message in the body rather than with an HTTP error.
        assertEquals("产品不存在", postJson(URL + "findTerminalProduct", spec("specId", unique())).getString("resultMsg"));
        // A body without specId gives resultCode "1".
        assertEquals("1", postJson(URL + "findTerminalProduct", "{}").getString("resultCode"));
    }

    @Test
    public void d5ListByName() throws Exception {
        JSONObject byName = postJson(URL + "findTerminalProductListNotPage", spec("specName", tag));
        // Without paging, all three tagged products come back, still newest first.
        assertEquals(Arrays.asList(c, b, a), ids(byName.getJSONArray("result")));
        // an empty name gives every product
        JSONObject all = postJson(URL + "findTerminalProductListNotPage", spec("specName", ""));
        assertTrue(ids(all.getJSONArray("result")).containsAll(Arrays.asList(a, b, c)));
    }

    @Test
    public void d6DeleteRefusedWhileDevicesUseIt() throws Exception {
        JSONObject refused = postJson(URL + "deleteResourceSpec", spec("specId", a));
        // The refusal is reported with resultCode "1", and the message names the device count,
        // which is 2 for a.
        assertEquals("1", refused.getString("resultCode"));
        assertTrue(refused.getString("resultMsg"), refused.getString("resultMsg").contains("2个设备"));
        // The refused product's row is still there.
        assertEquals(1, count("res_resource_spec", a));
        assertEquals("1", postJson(URL + "deleteResourceSpec", spec("specId", unique())).getString("resultCode"));
        assertEquals("0", postJson(URL + "deleteResourceSpec", spec("specId", c)).getString("resultCode"));
        // Deleting c removes its rows from both res_resource_spec and cb_spec.
        assertEquals(0, count("res_resource_spec", c) + count("cb_spec", c));
        // Each delete attempt is logged with its outcome: the refused one on a as ERROR and the
        // successful one on c as NORMAL.
        assertEquals(Arrays.asList("ERROR"), logStates(a));
        assertEquals(Arrays.asList("NORMAL"), logStates(c));
    }

    /**
     * The table name is concatenated into the SQL, and the spec id is bound as a parameter.
     */
    private int count(String table, long specId) {
        return jdbcTemplate.queryForObject("select count(*) from " + table + " where SPEC_ID = ?", Integer.class, specId);
    }

    /**
     * LOG_DATA must equal the exact JSON text, for example {"specId":42}, with no spaces, or
     * nothing is found.
     */
    private List<String> logStates(long specId) {
        return jdbcTemplate.queryForList("select LOG_STATE from sys_operation_log where OPERATION = '产品删除' "
                + "and OP_ID = '9001' and LOG_DATA = ?", String.class, "{\"specId\":" + specId + "}");
    }

    @Test
    public void d7MessageParsing() throws Exception {
        String topic = "up" + tag;
        jdbcTemplate.update("insert into res_terminal_message_spec (SPEC_NAME, MESSAGE_TOPIC, RESOURCE_SPEC_ID) "
                + "values ('属性上报', ?, ?)", topic, b);
        // b was created in products(), so its highest message-spec id is the row inserted just
        // above.
        long message = jdbcTemplate.queryForObject("select max(SPEC_ID) from res_terminal_message_spec "
                + "where RESOURCE_SPEC_ID = ?", Long.class, b);
        // Codes end in the tag, so they don't clash between runs. Each one is linked through the
        // highest CHAR_SPEC_ID with that code, which is the row just inserted. temp is inserted
        // before hum, which is the field order the assertions expect.
        for (String code : new String[]{"temp", "hum"}) {
            jdbcTemplate.update("insert into rb_cha_spec (CHAR_SPEC_NAME, CHAR_SPEC_CODE, VALUE_TYPE) values (?, ?, 'float')",
                    code + "名", code + tag);
            jdbcTemplate.update("insert into res_message_spec_param (MESSAGE_SPEC_ID, CHAR_SPEC_ID) select ?, "
                    + "max(CHAR_SPEC_ID) from rb_cha_spec where CHAR_SPEC_CODE = ?", message, code + tag);
        }
        // With a topic, the result carries that message spec's name and topic and its fields in
        // link order.
        JSONObject body = spec("specId", b);
        body.put("messageTopic", topic);
        JSONObject meta = postJson(URL + "findTerminalMessageParsing", body).getJSONObject("result");
        assertEquals("属性上报", meta.getString("name"));
        assertEquals(topic, meta.getString("messageTopic"));
        JSONArray fields = meta.getJSONArray("fields");
        assertEquals(2, fields.size());
        assertEquals("temp" + tag, fields.getJSONObject(0).getString("code"));
        assertEquals("temp名", fields.getJSONObject(0).getString("name"));
        assertEquals("float", fields.getJSONObject(0).getString("valueType"));
        assertEquals("hum" + tag, fields.getJSONObject(1).getString("code"));
        // without a topic: all message specs of the product, under the product's name
        JSONObject all = postJson(URL + "findTerminalMessageParsing", spec("specId", b)).getJSONObject("result");
        assertEquals(tag + "网关B", all.getString("name"));
        assertEquals(2, all.getJSONArray("fields").size());
        // nothing is caught around the call: a product without message specs reaches the caller as an error
        try {
            postJson(URL + "findTerminalMessageParsing", spec("specId", a));
            fail();
        } catch (NestedServletException e) {
            assertTrue(e.getCause() instanceof BaseException);
        }
    }
}
