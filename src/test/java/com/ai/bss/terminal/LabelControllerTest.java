package com.ai.bss.terminal;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LabelControllerTest extends ApiTestSupport {

    @Test
    public void createThenFindLabel() throws Exception {
        JSONObject label = new JSONObject();
        label.put("labelName", "温度计" + unique());
        label.put("styleColor", "#ff0000");
        JSONObject created = postJson("/dmp/label/createLabel", label);
        assertEquals(created.toJSONString(), "0", created.getString("resultCode"));
        Long labelId = created.getLong("result");

        JSONObject found = getJson("/dmp/label/findLabelInfoById?labelId=" + labelId);
        assertEquals(label.getString("labelName"), found.getJSONObject("result").getString("labelName"));
    }
}
