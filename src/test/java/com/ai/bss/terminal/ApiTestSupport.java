package com.ai.bss.terminal;

import com.ai.abc.exception.BaseException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Base of the tests: the whole program started against the local MariaDB and Redis, called through its
 * controllers (MockMvc) or its own beans. The LwM2M server and the linkage engine are pointed at local ports
 * where a test may listen. Data is made unique per run, so the tests need no empty database.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"lwm2m.client.url=http://127.0.0.1:18085/lwm2m/",
        "linkage.handleDataPoint.url=http://127.0.0.1:18086/linkage/handleDataPoint"})
@AutoConfigureMockMvc
public abstract class ApiTestSupport {

    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 100);

    @Autowired
    protected MockMvc mockMvc;
    @Autowired
    protected JdbcTemplate jdbcTemplate;

    /** Session headers of the sign-in stand-in (pairs of name and value): an admin by default. */
    protected String[] session = {"X-User-Id", "9001", "X-Org-Id", "8001", "X-Is-Admin", "true"};

    /** A number not used before, for ids and names. */
    protected static long unique() {
        return SEQ.incrementAndGet();
    }

    /** Signs in for calls made through the beans (not through MockMvc): the session stand-in reads these headers. */
    protected void signIn(String... headers) {
        session = headers;
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (int i = 0; i + 1 < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @After
    public void signOut() {
        RequestContextHolder.resetRequestAttributes();
    }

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

    /** A product of the product module (rows in cb_spec and res_resource_spec); returns its id. */
    protected long newProduct(String name, long physicalProtocol, long resSpecType) {
        KeyHolder key = new GeneratedKeyHolder();
        jdbcTemplate.update(c -> {
            PreparedStatement ps = c.prepareStatement("insert into cb_spec (SPEC_NAME, CREATE_OP_ID, CREATE_ORG_ID, "
                    + "CREATE_DATE) values (?, '9001', '8001', now())", Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, name);
            return ps;
        }, key);
        long specId = key.getKey().longValue();
        jdbcTemplate.update("insert into res_resource_spec (SPEC_ID, PRODUCT_KEY, PHYSICAL_PROTOCOL, RES_SPEC_TYPE, "
                + "IS_TEMPLATE, PRODUCT_STATUS) values (?, ?, ?, ?, '0', '1')", specId, "pk" + specId,
                physicalProtocol, resSpecType);
        return specId;
    }

    /** A device row of product specId, registered and offline, created by user 9001 of org 8001; returns its id. */
    protected String newTerminal(long specId, String name) {
        String resourceId = String.valueOf(unique());
        jdbcTemplate.update("insert into res_terminal (RESOURCE_ID, RESOURCE_NAME, RESOURCE_SECRET, TERMINAL_SN, SPEC_ID, "
                + "CUST_ID, MGMT_STATE, RES_STATE, DATA_STATUS, CREATE_OP_ID, CREATE_ORG_ID, ORG_ID, CREATE_DATE) "
                + "values (?, ?, 'secret', ?, ?, 114, 701005001, 701008002, '1', '9001', '8001', '8001', now())",
                resourceId, name, "SN" + resourceId, specId);
        return resourceId;
    }

    /** The message of the BaseException the call throws; fails when it throws none. */
    protected static String error(Runnable call) {
        try {
            call.run();
        } catch (BaseException e) {
            return e.getMessage();
        }
        throw new AssertionError("no BaseException");
    }
}
