/*
 * Tests the app-view endpoints for counts, product lists, device pages and adding a device. The
 * @Before creates two products that share a unique name prefix but have different type numbers,
 * puts two devices under the first, and sets one state value on dev1, so every count checked is a
 * small fixed number. addTerminal also creates a label through the label endpoint, then checks the
 * rows written to several tables and the rows in the operation log.
 */
package com.ai.bss.terminal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.*;

/** T1-T6: the app view /dmp/terminalApp. */
public class TerminalAppControllerTest extends ApiTestSupport {

    private static final String APP = "/dmp/terminalApp/";
    /**
     * Unique prefix shared by both product names, so the specName and specIdOrName filters match
     * only this test's products.
     */
    private String name;
    private long spec1;
    private long spec2;
    private String dev1;

    @Before
    public void products() {
        name = "应用产品" + unique();
        spec1 = newProduct(name + "a", 701002001L, 701003003L);
        spec2 = newProduct(name + "b", 701002001L, 701003001L);
        dev1 = newTerminal(spec1, "网关" + unique());
        newTerminal(spec1, "网关" + unique());
        // Only dev1 gets this state while the other device keeps the one newTerminal gave it, and
        // the on/off count below expects 1 in each group.
        jdbcTemplate.update("update res_terminal set RES_STATE = 701008001 where RESOURCE_ID = ?", dev1);
    }

    /**
     * Builds a page-1 body with one business filter, key and value.
     */
    private static JSONObject page(int size, String key, Object value) {
        JSONObject body = new JSONObject();
        body.put("pageNumber", 1);
        body.put("pageSize", size);
        body.put("businessParams", new JSONObject().fluentPut(key, value));
        return body;
    }

    @Test
    public void countsAndProductLists() throws Exception {
        JSONArray counts = postJson(APP + "countTerminalNumber", new JSONObject().fluentPut("specName", name))
                .getJSONArray("result");
        // Only the countValue of each item is compared, serialized as a JSON array so order
        // counts: "[2,2]".
        assertEquals("[2,2]", JSON.toJSONString(counts.stream().map(c -> ((JSONObject) c).get("countValue"))
                .toArray()));

        // pageSize 1 gives total 2 but a single row.
        JSONObject products = postJson(APP + "findPageTerminalProductList", page(1, "specIdOrName", name));
        assertEquals(2, products.getIntValue("total"));
        assertEquals(1, products.getJSONArray("result").size());
        JSONObject typed = page(10, "specIdOrName", name);
        // Adding the type spec1 was created with keeps only spec1, whose terminalCount is its two
        // devices.
        typed.getJSONObject("businessParams").put("resourceSpecType", 701003003L);
        JSONArray gateways = postJson(APP + "findPageTerminalProductList", typed).getJSONArray("result");
        assertEquals(1, gateways.size());
        assertEquals(2, gateways.getJSONObject(0).getIntValue("terminalCount"));

        // The unpaged list returns both products for the name.
        assertEquals(2, postJson(APP + "findTerminalProductListNotPage", new JSONObject().fluentPut("specName", name))
                .getJSONArray("result").size());
    }

    @Test
    public void onOffCountsAndDevicePage() throws Exception {
        JSONArray states = postJson(APP + "countTerminalOnOffStatus", new JSONObject().fluentPut("specId", spec1))
                .getJSONArray("result");
        // stateCount is expected to be 1 and 1, dev1 in one group and the other device in the
        // other.
        assertEquals("[1,1]", JSON.toJSONString(states.stream().map(c -> ((JSONObject) c).get("stateCount"))
                .toArray()));

        JSONObject list = postJson(APP + "findPageTerminalList", page(1, "specId", spec1));
        assertEquals(2, list.getIntValue("total"));
        assertEquals(1, list.getJSONArray("result").size());
        // The resourceIdOrNa filter given dev1's id finds it, and the display text for the state
        // set in @Before is checked.
        JSONObject one = postJson(APP + "findPageTerminalList", page(10, "resourceIdOrNa", dev1))
                .getJSONArray("result").getJSONObject(0);
        assertEquals(dev1, one.getString("resourceId"));
        assertEquals("在线", one.getString("resourceStateDisplay"));
    }

    @Test
    public void addTerminal() throws Exception {
        // The label id comes back as the result of createLabel and is passed as labelIds.
        Long labelId = postJson("/dmp/label/createLabel", new JSONObject().fluentPut("labelName", "L" + unique())
                .fluentPut("styleColor", "#000000")).getLong("result");
        String sn = "SN" + unique();
        // The body links the new device to dev1 through terminalRelationList and gives a longitude
        // and latitude.
        JSONObject body = new JSONObject().fluentPut("resourceName", "新网关").fluentPut("terminalSN", sn)
                .fluentPut("specId", spec1).fluentPut("msisdn", "M" + sn).fluentPut("labelIds", labelId)
                .fluentPut("positionInfo", new JSONObject().fluentPut("longitude", "116.4").fluentPut("latitude", "39.9"))
                .fluentPut("terminalRelationList", new JSONArray().fluentAdd(new JSONObject()
                        .fluentPut("relResourceId", dev1)));
        assertEquals("0", postJson(APP + "addTerminal", body).getString("resultCode"));

        // The inner join with res_position by POSITION_ID makes the query fail unless a position
        // row was written and linked to the device.
        Map<String, Object> row = jdbcTemplate.queryForMap("select t.RESOURCE_ID id, t.RESOURCE_SECRET secret, "
                + "t.CREATE_OP_ID op, p.LONGITUDE lng from res_terminal t join res_position p "
                + "on p.POSITION_ID = t.POSITION_ID where t.TERMINAL_SN = ?", sn);
        String id = (String) row.get("id");
        // The generated id must start with the prefix checked here and the secret must be 32
        // characters long; this test sets no session, and the creator is expected to be "9001".
        assertTrue(id, id.startsWith("415050"));
        assertEquals(32, ((String) row.get("secret")).length());
        assertEquals("9001", row.get("op"));
        assertEquals("116.4", row.get("lng"));
        assertEquals(1, count("select count(1) from res_terminal_label_rel where TERMINAL_ID = ? and LABEL_ID = "
                + labelId, id));
        assertEquals(1, count("select count(1) from res_terminal_rela where RESOURCE_ID = ? and REL_RESOURCE_ID = "
                + dev1, id));
        // A successful add writes exactly one NORMAL log row whose LOG_DATA contains the serial.
        assertEquals(1, count("select count(1) from sys_operation_log where LOG_STATE = 'NORMAL' and LOG_DATA like ?",
                "%" + sn + "%"));

        // the mistakes the code checks: same MSISDN, same serial number in the product, no name
        body.remove("terminalRelationList");
        assertEquals("MSISDN号不能重复绑定", postJson(APP + "addTerminal",
                body.fluentPut("terminalSN", sn + "x")).getString("resultMsg"));
        // With msisdn cleared, reusing the serial in the same product is refused; only part of the
        // message is checked.
        body.put("msisdn", null);
        assertTrue(postJson(APP + "addTerminal", body.fluentPut("terminalSN", sn)).getString("resultMsg")
                .contains("设备序列号"));
        assertEquals("设备名称不能为空", postJson(APP + "addTerminal",
                body.fluentPut("terminalSN", sn + "y").fluentPut("resourceName", "")).getString("resultMsg"));
        // The pattern sn% matches sn, sn + "x" and sn + "y", but only sn exists, so none of the
        // refused adds left a row.
        assertEquals(1, count("select count(1) from res_terminal where TERMINAL_SN like ?", sn + "%"));
        // Each of the three refused adds writes one ERROR log row that contains the serial.
        assertEquals(3, count("select count(1) from sys_operation_log where LOG_STATE = 'ERROR' and LOG_DATA like ?",
                "%" + sn + "%"));
    }

    private int count(String sql, Object arg) {
        return jdbcTemplate.queryForObject(sql, Integer.class, arg);
    }
}
