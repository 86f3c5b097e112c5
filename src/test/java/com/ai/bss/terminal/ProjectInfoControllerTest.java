/*
 * Exercises the project endpoints through postJson from ApiTestSupport. It checks the resultCode
 * and result of each JSON response and reads project_status straight from res_project_info through
 * jdbcTemplate. Every test builds its names from unique(), so rows left by other tests or runs
 * never match the name filters used in find.
 */
package com.ai.bss.terminal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProjectInfoControllerTest extends ApiTestSupport {

    private static final String P = "/dmp/project/";

    /**
     * Builds the body that every project call sends. The introduction is derived from the name so
     * a later lookup can prove that a modify rewrote it: the name "projX-new" gives "intro
     * projX-new".
     */
    private JSONObject project(Long id, String name) {
        JSONObject p = new JSONObject();
        p.put("projectId", id);
        p.put("projectName", name);
        p.put("projectIntroduction", "intro " + name);
        p.put("remarks", "r");
        return p;
    }

    /**
     * Always asks for page 1 with pageSize 2, so a filter matching three projects reports total 3
     * but returns only two rows, which createListModify relies on. Status may be null to leave it
     * unfiltered.
     */
    private JSONObject find(String name, String status) throws Exception {
        JSONObject q = new JSONObject();
        q.put("projectName", name);
        q.put("projectStatus", status);
        JSONObject body = new JSONObject();
        body.put("pageNumber", 1);
        body.put("pageSize", 2);
        body.put("businessParams", q);
        JSONObject r = postJson(P + "findProjectInfo", body);
        assertEquals(r.toJSONString(), "0", r.getString("resultCode"));
        return r;
    }

    private String status(long id) {
        return jdbcTemplate.queryForObject("select project_status from res_project_info where project_id = ?",
                String.class, id);
    }

    /**
     * Checks the success code and the result value together; passing null as the result matches
     * the delete call, which is expected to return no result.
     */
    private void ok(JSONObject r, Object result) {
        assertEquals(r.toJSONString(), "0", r.getString("resultCode"));
        assertEquals(r.toJSONString(), result, r.get("result"));
    }

    /** P2 create, P1 list paged and filtered, P3 modify. */
    @Test
    public void createListModify() throws Exception {
        String tag = "proj" + unique();
        Long[] ids = new Long[3];
        for (int i = 0; i < 3; i++) {
            JSONObject r = postJson(P + "createProject", project(null, tag + "-" + i));
            assertEquals(r.toJSONString(), "0", r.getString("resultCode"));
            assertEquals("1", r.getJSONObject("result").getString("projectStatus"));
            ids[i] = r.getJSONObject("result").getLong("projectId");
        }
        // All three names begin with tag, and the test expects the name filter to match all of
        // them, while tag + "-1" with status "1" narrows the list to one.
        JSONObject page = find(tag, null);
        assertEquals(3L, (long) page.getLong("total"));
        assertEquals(2, page.getJSONArray("result").size());
        assertEquals(1, find(tag + "-1", "1").getJSONArray("result").size());

        // The modify sends the new name together with the derived introduction, so the lookup
        // below finds the project under the new name with the new introduction.
        ok(postJson(P + "modifyProject", project(ids[1], tag + "-new")), 1);
        JSONArray found = find(tag + "-new", null).getJSONArray("result");
        assertEquals(1, found.size());
        assertEquals("intro " + tag + "-new", found.getJSONObject(0).getString("projectIntroduction"));
    }

    /** P5 online, P6 offline, P4 delete. */
    @Test
    public void onlineOfflineDelete() throws Exception {
        String tag = "proj" + unique();
        long id = postJson(P + "createProject", project(null, tag)).getJSONObject("result").getLong("projectId");
        // Offline is expected to set status "2" and online to set it back to "1"; both are read
        // from the table rather than from the response.
        ok(postJson(P + "downlineProject", project(id, null)), 1);
        assertEquals("2", status(id));
        assertEquals(1, find(tag, "2").getJSONArray("result").size());
        ok(postJson(P + "uplineProject", project(id, null)), 1);
        assertEquals("1", status(id));
        ok(postJson(P + "deleteProject", project(id, null)), null);
        // After the delete the project no longer appears in find at all, so the total drops to 0.
        assertEquals(0L, (long) find(tag, null).getLong("total"));
    }

    /** The checks before the service, and errors of the service. */
    @Test
    public void rejectsBadInput() throws Exception {
        assertEquals("项目名称不能为空", postJson(P + "createProject", project(null, "")).getString("resultMsg"));
        for (String op : new String[] {"modifyProject", "deleteProject", "uplineProject", "downlineProject"}) {
            // Id 0 is sent to every operation that takes an id, and each returns the same
            // missing-id message, so 0 counts as no id here; the op name serves as the assertion
            // message.
            assertEquals(op, "项目ID不能为空", postJson(P + op, project(0L, "x")).getString("resultMsg"));
        }
        assertEquals("项目名称不能为空", postJson(P + "modifyProject", project(5L, null)).getString("resultMsg"));
        // Deleting an id that was never created gets resultCode "1" instead of "0", which is the
        // service's error path rather than the input checks.
        assertEquals("1", postJson(P + "deleteProject", project(unique(), null)).getString("resultCode"));
    }
}
