/*
 * Tests device sharing, user listing, ownership transfer and the own and shared device lists.
 * Before each test, users() inserts two organizations and three users straight into the sec_aiot
 * tables and creates one product. device() then creates terminals and rewrites their creator user
 * and org, so ownership is known. The session field, an array of name and value pairs set through
 * as(), holds the user, org and admin flag that the device-list tests depend on.
 */
package com.ai.bss.terminal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.util.NestedServletException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ResourceGrantControllerTest extends ApiTestSupport {

    private static final String G = "/dmp/grant/";

    private String orgA, orgB, u1, u2, u3;
    /**
     * Product id created in users() and shared by every device a test makes.
     */
    private long spec;

    /** Two orgs: users u1 and u2 in A, u3 in B. */
    @Before
    public void users() {
        // Fresh unique ids for the orgs and users keep the orgA filter in findUsers down to
        // exactly u1 and u2.
        orgA = org();
        orgB = org();
        u1 = user(orgA);
        u2 = user(orgA);
        u3 = user(orgB);
        spec = newProduct("grant" + unique(), 701002001L, 701003001L);
    }

    private String org() {
        String id = String.valueOf(unique());
        // Inserts the id and the name "org" + id, which the tests later compare with grantOrgName
        // and orgName.
        jdbcTemplate.update("insert into sec_aiot.sec_organize values (?, ?)", id, "org" + id);
        return id;
    }

    private String user(String org) {
        String id = String.valueOf(unique());
        jdbcTemplate.update("insert into sec_aiot.sec_user (USER_ID, NICK_NAME, USER_ACCOUNT) values (?, ?, ?)",
                id, "nick" + id, "acc" + id);
        jdbcTemplate.update("insert into sec_aiot.sec_org_user_rel values (?, ?)", id, org);
        return id;
    }

    /** A device created by the user of the org. */
    private String device(String user, String org) {
        // newTerminal supplies the device id; the update then sets its creator user and org so
        // that the ownership-based lists treat it as that user's device.
        String id = newTerminal(spec, "dev" + unique());
        jdbcTemplate.update("update res_terminal set CREATE_OP_ID = ?, CREATE_ORG_ID = ? where RESOURCE_ID = ?",
                user, org, id);
        return id;
    }

    private JSONObject paged(String op, Object params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("pageNumber", 1);
        body.put("pageSize", 10);
        body.put("businessParams", params);
        JSONObject r = postJson(G + op, body);
        assertEquals(r.toJSONString(), "0", r.getString("resultCode"));
        return r;
    }

    private JSONObject grant(String resourceId, String... users) throws Exception {
        JSONObject g = new JSONObject();
        g.put("resourceId", resourceId);
        g.put("grantOpIdList", Arrays.asList(users));
        return postJson(G + "createResourceGrant", g);
    }

    private JSONArray shares(String resourceId) throws Exception {
        JSONObject q = new JSONObject();
        q.put("resourceId", resourceId);
        JSONArray a = paged("findResourceGrant", q).getJSONArray("result");
        // A missing result array becomes an empty one, so callers can call size() even when no
        // shares remain, as transfer does.
        return a == null ? new JSONArray() : a;
    }

    private List<String> ids(JSONArray list, String field) {
        List<String> ids = new ArrayList<>();
        // The loop guard turns a null list into an empty id list instead of throwing.
        for (int i = 0; list != null && i < list.size(); i++) {
            ids.add(list.getJSONObject(i).getString(field));
        }
        return ids;
    }

    private void as(String user, String org) {
        // Even positions hold names and odd positions hold values, so index 5 is the admin flag,
        // which ownAndSharedDevices switches to "true".
        session = new String[] {"X-User-Id", user, "X-Org-Id", org, "X-Is-Admin", "false"};
    }

    /** R2 share with two users, R1 list the shares, R3 stop one; a second share with the same user is refused. */
    @Test
    public void shareListStop() throws Exception {
        // Creator ids "9001" and "8001" belong to none of the test users, so every share below
        // goes to someone other than the owner.
        String dev = device("9001", "8001");
        // The result counts only new shares. The first call adds u1 and u3, giving 2. The second
        // skips the existing u1 and adds u2, giving 1. The third adds nothing, giving 0.
        JSONObject r = grant(dev, u1, u3);
        assertEquals(r.toJSONString(), 2, r.getIntValue("result"));
        assertEquals(1, grant(dev, u1, u2).getIntValue("result"));
        assertEquals(0, grant(dev, u3).getIntValue("result"));

        JSONArray list = shares(dev);
        assertEquals(3, list.size());
        assertEquals(Arrays.asList(u1, u2, u3), sorted(ids(list, "grantOpId")));
        // Finds u3's row by its position in the unsorted id list, since no order of shares is
        // assumed.
        JSONObject s3 = list.getJSONObject(ids(list, "grantOpId").indexOf(u3));
        assertEquals("org" + orgB, s3.getString("grantOrgName"));
        assertEquals("acc" + u3, s3.getString("grantOpCode"));
        assertEquals("1", s3.getString("dataStatus"));

        // The delete takes a JSON array of grant ids, and its result is the number of shares
        // stopped.
        r = postJson(G + "deleteResourceGrant", Arrays.asList(s3.getLong("grantId")));
        assertEquals(r.toJSONString(), 1, r.getIntValue("result"));
        assertEquals(Arrays.asList(u1, u2), sorted(ids(shares(dev), "grantOpId")));
    }

    private static List<String> sorted(List<String> l) {
        // Passing null to sort uses natural String order; the list is sorted in place and
        // returned, which also works on the fixed-size lists from Arrays.asList.
        l.sort(null);
        return l;
    }

    /** Missing device or users, unknown device or users. */
    @Test
    public void shareRejectsBadInput() throws Exception {
        String dev = device("9001", "8001");
        assertEquals("分享设备不能为空", grant(null, u1).getString("resultMsg"));
        assertEquals("分享人员不能为空", grant(dev).getString("resultMsg"));
        // An unknown device and an unknown user each fail with their own message.
        assertEquals("设备分享失败分享的设备不存在", grant("x" + unique(), u1).getString("resultMsg"));
        assertEquals("设备分享失败分享的人员不存在", grant(dev, "" + unique()).getString("resultMsg"));
        JSONObject q = new JSONObject();
        q.put("grantOpId", u1);
        // findResourceGrant is refused without resourceId even when another filter such as
        // grantOpId is given.
        assertEquals("分享设备不能为空", postJson(G + "findResourceGrant",
                Collections.singletonMap("businessParams", q)).getString("resultMsg"));
        // The raw string "[]" sends an empty id list, which is refused with the missing-id
        // message.
        assertEquals("分享ID不能为空", postJson(G + "deleteResourceGrant", "[]").getString("resultMsg"));
    }

    /** R4 users with their org, filtered by org and name. */
    @Test
    public void findUsers() throws Exception {
        JSONObject q = new JSONObject();
        q.put("orgId", orgA);
        JSONObject r = paged("findUserList", q);
        // Exactly the two users of orgA are expected, in the order u1 then u2, each carrying the
        // org's name.
        assertEquals(2L, (long) r.getLong("total"));
        assertEquals(Arrays.asList(u1, u2), ids(r.getJSONArray("result"), "userId"));
        assertEquals("org" + orgA, r.getJSONArray("result").getJSONObject(0).getString("orgName"));
        q = new JSONObject();
        q.put("userName", "nick" + u3);
        r = paged("findUserList", q);
        assertEquals(Arrays.asList(u3), ids(r.getJSONArray("result"), "userId"));
        assertEquals(orgB, r.getJSONArray("result").getJSONObject(0).getString("orgId"));
    }

    /** R5 transfer: the device gets the new user and org, the old shares are dropped. */
    @Test
    public void transfer() throws Exception {
        // The device belongs to u1 in orgA and is shared with u2 and u3 before it is transferred
        // to u3.
        String dev = device(u1, orgA);
        grant(dev, u2, u3);
        JSONObject t = new JSONObject();
        t.put("resourceId", dev);
        t.put("grantOpId", u3);
        JSONObject r = postJson(G + "transferResource", t);
        assertEquals(r.toJSONString(), 1, r.getIntValue("result"));
        // The union returns the creator user first and then the org, which are expected to be u3
        // and u3's org orgB; the org therefore follows the new user rather than the old one.
        assertEquals(Arrays.asList(u3, orgB), jdbcTemplate.queryForList(
                "select CREATE_OP_ID from res_terminal where RESOURCE_ID = ? union all "
                        + "select CREATE_ORG_ID from res_terminal where RESOURCE_ID = ?", String.class, dev, dev));
        // The transfer drops every share of the device, including the one held by u3, the new
        // owner.
        assertEquals(0, shares(dev).size());
        t.put("grantOpId", "" + unique());
        assertEquals("转移的人员不存在", postJson(G + "transferResource", t).getString("resultMsg"));
        // A null grantOpId gets its own message, separate from the unknown-user one.
        t.put("grantOpId", null);
        assertEquals("转移人员不能为空", postJson(G + "transferResource", t).getString("resultMsg"));
    }

    /** R6 own devices and R7 own plus shared, as non-admins of different orgs; an admin sees everything. */
    @Test
    public void ownAndSharedDevices() throws Exception {
        // u3 owns two devices, and only theirs is shared with u1.
        String mine = device(u1, orgA);
        String theirs = device(u3, orgB);
        String other = device(u3, orgB);
        grant(theirs, u1);
        JSONObject q = new JSONObject();
        q.put("specId", spec);

        as(u1, orgA);
        // u1's own list holds only mine. The full list adds theirs, which is flagged
        // isGrantResource "1", while mine is flagged "0".
        assertEquals(Arrays.asList(mine), ids(paged("findOwnTerminal", q).getJSONArray("result"), "resourceId"));
        JSONArray all = paged("findAllTerminal", q).getJSONArray("result");
        assertEquals(sorted(Arrays.asList(mine, theirs)), sorted(ids(all, "resourceId")));
        assertEquals("1", all.getJSONObject(ids(all, "resourceId").indexOf(theirs)).getString("isGrantResource"));
        assertEquals("0", all.getJSONObject(ids(all, "resourceId").indexOf(mine)).getString("isGrantResource"));

        as(u3, orgB);
        // u3 sees its own two devices; mine is not shared with u3, so it does not appear.
        assertEquals(sorted(Arrays.asList(theirs, other)),
                sorted(ids(paged("findAllTerminal", q).getJSONArray("result"), "resourceId")));

        // As admin, both lists return all three devices of this product, whoever created them.
        as("9001", "8001");
        session[5] = "true";
        assertEquals(3, paged("findAllTerminal", q).getJSONArray("result").size());
        assertEquals(3L, (long) paged("findOwnTerminal", q).getLong("total"));

        // without a session user the list is refused, not every device returned
        session = new String[0];
        try {
            // The refusal comes out of the request as a NestedServletException, and its cause
            // carries the message.
            paged("findAllTerminal", q);
            fail();
        } catch (NestedServletException e) {
            assertEquals("用户权限获取失败", e.getCause().getMessage());
        }
    }

    /** R7 filters by serial number (letters and digits) and IMEI on the device. */
    @Test
    public void sharedDevicesBySnAndImei() throws Exception {
        String dev = device(u1, orgA);
        String sn = String.valueOf(unique());
        // The serial is "SN" plus digits and the IMEI is the digits alone, so each filter must
        // find the device on its own.
        jdbcTemplate.update("update res_terminal set TERMINAL_SN = ?, IMEI = ? where RESOURCE_ID = ?", "SN" + sn, sn, dev);
        as(u1, orgA);
        JSONObject q = new JSONObject();
        q.put("terminalSN", "SN" + sn);
        assertEquals(Arrays.asList(dev), ids(paged("findAllTerminal", q).getJSONArray("result"), "resourceId"));
        q = new JSONObject();
        q.put("imei", sn);
        assertEquals(Arrays.asList(dev), ids(paged("findAllTerminal", q).getJSONArray("result"), "resourceId"));
    }
}
