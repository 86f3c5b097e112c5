package com.ai.bss.terminal;

import com.ai.bss.terminal.service.LabelService;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Arrays;
import java.util.HashSet;

import static com.ai.bss.terminal.GroupControllerTest.json;
import static com.ai.bss.terminal.GroupControllerTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LabelControllerTest extends ApiTestSupport {

    private final String user = String.valueOf(unique());
    @Autowired
    private LabelService labelService;

    @Before
    public void newUser() {
        session = new String[]{"X-User-Id", user, "X-Org-Id", "8001", "X-Is-Admin", "true"};
    }

    @After
    public void cleanUp() {
        jdbcTemplate.update("delete from res_terminal_label_rel where label_id in "
                + "(select label_id from res_label where create_op_id = ?)", user);
        jdbcTemplate.update("delete from res_label where create_op_id = ?", user);
    }

    long create(String name) throws Exception {
        JSONObject r = postJson("/dmp/label/createLabel", json("labelName", name, "styleColor", "#ff0000", "remarks", "r1"));
        assertEquals(r.toJSONString(), "0", r.getString("resultCode"));
        return r.getLongValue("result");
    }

    JSONObject find(long id) throws Exception {
        return getJson("/dmp/label/findLabelInfoById?labelId=" + id).getJSONObject("result");
    }

    @Test
    public void createThenFindLabel() throws Exception {
        String name = "温度计" + unique();
        long id = create(name);
        assertEquals(name, find(id).getString("labelName"));
        assertEquals("#ff0000", find(id).getString("styleColor"));
        assertTrue(postJson("/dmp/label/createLabel", json("labelName", name)).getString("resultMsg").endsWith("标签名称已存在"));
        assertTrue(postJson("/dmp/label/createLabel", json("labelName", "a'b")).getString("resultMsg").endsWith("非法字符"));
        assertTrue(postJson("/dmp/label/createLabel", json()).getString("resultMsg").endsWith("标签名称不能为空"));
        assertNull(find(-1).get("labelId"));
    }

    @Test
    public void modifyLabel() throws Exception {
        long id = create("l" + unique());
        postJson("/dmp/label/modifyLabel", json("labelId", id, "remarks", "r2"));
        assertEquals("r2", find(id).getString("remarks"));
        String name = "l" + unique();
        JSONObject r = postJson("/dmp/label/modifyLabel", json("labelId", id, "labelName", name, "styleColor", "#00ff00"));
        assertEquals(name, r.getJSONObject("result").getString("labelName"));
        assertEquals("r2 #00ff00", find(id).getString("remarks") + " " + find(id).getString("styleColor"));
        try {
            postJson("/dmp/label/modifyLabel", json("labelId", -1, "remarks", "x"));
            throw new AssertionError("no error");
        } catch (Exception e) {
            assertEquals("标签不存在", e.getCause().getMessage());
        }
    }

    @Test
    public void deleteLabelsWithTheirTerminals() throws Exception {
        long a = create("l" + unique()), b = create("l" + unique()), c = create("l" + unique());
        String t = newTerminal(newProduct("p" + unique(), 701002001, 701003001), "d" + unique());
        postJson("/dmp/label/addTerminalLabelRela", json("labelIds", a + "," + b + "," + c, "terminalIds", t));
        assertEquals("0", postJson("/dmp/label/deleteLabel", json("labelIds", a + "," + b)).getString("resultCode"));
        assertNull(find(a).get("labelId"));
        assertNull(find(b).get("labelId"));
        JSONArray left = postJson("/dmp/label/findTerminalLabelRelations", page(1, 10, json("terminalId", t)))
                .getJSONArray("result");
        assertEquals(1, left.size());
        assertEquals(c, left.getJSONObject(0).getLongValue("labelId"));
        postJson("/dmp/label/deleteLabel", json("labelIds", String.valueOf(c)));
        assertNull(find(c).get("labelId"));
    }

    @Test
    public void labelListsArePagedAndFiltered() throws Exception {
        String tag = "l" + unique();
        long a = create(tag + "a");
        create(tag + "b");
        create(tag + "c");
        JSONObject p2 = postJson("/dmp/label/findLabelList", page(2, 2, json("labelName", tag)));
        assertEquals(3, p2.getIntValue("total"));
        assertEquals(1, p2.getJSONArray("result").size());
        JSONObject byId = postJson("/dmp/label/findLabelList", page(1, 10, json("labelId", a)));
        assertEquals(1, byId.getIntValue("total"));
        assertEquals(tag + "a", byId.getJSONArray("result").getJSONObject(0).getString("labelName"));

        JSONObject all = postJson("/dmp/label/findLabelListNoPage", json("labelName", tag));
        assertEquals(3, all.getJSONArray("result").size());
        assertNull(all.get("total"));
    }

    @Test
    public void terminalsOfLabel() throws Exception {
        String name = "l" + unique();
        long a = create(name), b = create("l" + unique());
        long spec = newProduct("p" + unique(), 701002001, 701003001);
        String n1 = "d" + unique();
        String t1 = newTerminal(spec, n1), t2 = newTerminal(spec, "d" + unique()), t3 = newTerminal(spec, "d" + unique());
        postJson("/dmp/label/addTerminalLabelRela", json("labelIds", a + "," + b, "terminalIds", t1 + "," + t2 + "," + t3));
        JSONObject p2 = postJson("/dmp/label/findTerminalLabelRelations", page(2, 2, json("labelId", a)));
        assertEquals(3, p2.getIntValue("total"));
        assertEquals(1, p2.getJSONArray("result").size());
        JSONArray one = postJson("/dmp/label/findTerminalLabelRelations",
                page(1, 10, json("terminalName", n1, "labelName", name))).getJSONArray("result");
        assertEquals(1, one.size());
        JSONObject rel = one.getJSONObject(0);
        assertEquals(t1 + " " + a + " " + name + " #ff0000 " + spec, rel.getString("resourceId") + " "
                + rel.getLong("labelId") + " " + rel.getString("labelName") + " " + rel.getString("styleColor") + " "
                + rel.getLong("specId"));
        assertEquals(2, postJson("/dmp/label/findTerminalLabelRelations", page(1, 10, json("terminalId", t2)))
                .getIntValue("total"));
        assertEquals(new HashSet<Object>(Arrays.asList(Long.valueOf(t1), Long.valueOf(t2), Long.valueOf(t3))), new HashSet<Object>(labelService.queryTerminalIdInLabel(a)));

        postJson("/dmp/label/deleteTerminalLabelRela", json("terminalLabelId", rel.getLong("terminalLabelId")));
        assertEquals(2, postJson("/dmp/label/findTerminalLabelRelations", page(1, 10, json("labelId", a)))
                .getIntValue("total"));

        session = new String[]{"X-User-Id", user, "X-Is-Admin", "false", "X-Priv-Object", t3};
        JSONArray own = postJson("/dmp/label/findTerminalLabelRelations", page(1, 10, json("labelId", a)))
                .getJSONArray("result");
        assertEquals(1, own.size());
        assertEquals(t3, own.getJSONObject(0).getString("resourceId"));
    }
}
