package com.ai.bss.terminal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Base of the tests: the whole program started against the local MariaDB and Redis, called through its controllers.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /** Session headers of the sign-in stand-in: user, org, admin flag. */
    protected String[] session = {"X-User-Id", "9001", "X-Org-Id", "8001", "X-Is-Admin", "true"};

    protected JSONObject postJson(String url, Object body) throws Exception {
        return call(post(url).contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String ? (String) body : JSON.toJSONString(body)));
    }

    protected JSONObject getJson(String url) throws Exception {
        return call(get(url));
    }

    protected JSONObject call(MockHttpServletRequestBuilder request) throws Exception {
        for (int i = 0; i + 1 < session.length; i += 2) {
            request.header(session[i], session[i + 1]);
        }
        String text = mockMvc.perform(request).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(text);
    }
}
