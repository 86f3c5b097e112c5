/*
 * Covers terminal edits, deletes, enabling and disabling, and online/offline state changes through
 * TerminalService. A class-wide embedded Kafka broker with the uploadDevice topic receives the
 * messages the service sends; one test points the service's kafkaProducerServers field at it and
 * restores the field afterwards. The online test also starts a local HTTP server on port 18085 to
 * capture the LwM2M observe calls the service makes. The state and rows helpers read the results
 * straight from the tables.
 */
package com.ai.bss.terminal;

import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.service.TerminalService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.rule.EmbeddedKafkaRule;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** S1-S4: edit, online/offline, delete, enable/disable terminals through TerminalService. */
public class TerminalLifecycleTest extends ApiTestSupport {

    @ClassRule
    public static final EmbeddedKafkaRule KAFKA = new EmbeddedKafkaRule(1, true, "uploadDevice");

    @Autowired
    private TerminalService terminalService;
    @Autowired
    private RedisCacheUtil redisCacheUtil;

    private String state(String id) {
        return jdbcTemplate.queryForObject("select concat(MGMT_STATE, '/', RES_STATE) from res_terminal "
                + "where RESOURCE_ID = ?", String.class, id);
    }

    private int rows(String sql, Object... args) {
        return jdbcTemplate.queryForObject("select count(1) from " + sql, Integer.class, args);
    }

    private static TerminalRelation child(String child) {
        TerminalRelation relation = new TerminalRelation();
        relation.setRelResourceId(child);
        return relation;
    }

    private static Terminal terminal(String id, String name, String sn, Long spec, Long state) {
        Terminal terminal = new Terminal();
        terminal.setResourceId(id);
        terminal.setResourceName(name);
        terminal.setTerminalSN(sn);
        terminal.setSpecId(spec);
        terminal.setResourceState(state);
        return terminal;
    }

    private void expectError(String message, Runnable call) {
        String error = error(call);
        assertTrue(error, error.contains(message));
    }

    @Test
    public void editAndDeletePushToKafkaSubscribers() throws Exception {
        signIn("X-User-Id", "9001", "X-Org-Id", "8001", "X-Is-Admin", "true");
        long spec = newProduct("网关" + unique(), 701002001L, 701003003L);
        // A subscriber row whose PARAMS is this product's spec id makes the service publish this
        // product's device changes, as checked below.
        jdbcTemplate.update("insert into api_subscriber (API_NAME, PARAMS) values ('uploadDevice', ?)", "" + spec);
        String gw = newTerminal(spec, "网关");
        String sensor = newTerminal(spec, "传感器");
        String other = newTerminal(spec, "其他");
        long label2 = unique();
        jdbcTemplate.update("insert into res_terminal_label_rel (LABEL_ID, TERMINAL_ID) values (?, ?)", unique(), gw);
        jdbcTemplate.update("insert into res_terminal_rela (RESOURCE_ID, REL_RESOURCE_ID) values (?, ?)", gw, sensor);

        // The field is set on the bean behind any Spring proxy; setting it on the proxy would not
        // reach the code that reads it.
        Object target = AopTestUtils.getTargetObject(terminalService);
        Object servers = ReflectionTestUtils.getField(target, "kafkaProducerServers");
        ReflectionTestUtils.setField(target, "kafkaProducerServers", KAFKA.getEmbeddedKafka().getBrokersAsString());
        try {
            Terminal self = terminal(gw, "网关自身", "SN" + gw, spec, null);
            // A gateway naming itself as its own child is accepted with an empty result, and the
            // name change is saved.
            self.setTerminalRelationList(Collections.singletonList(child(gw)));
            assertEquals("", terminalService.updateTerminal(self));
            assertEquals("网关自身", terminalService.findTerminalByResoureId(gw).getResourceName());
            Terminal edit = terminal(gw, "网关改", "SN" + gw, spec, null);
            edit.setLabelIds(String.valueOf(label2));
            // The new child list replaces the stored one: sensor plus other gives two relation
            // rows, and deleting other leaves one.
            edit.setTerminalRelationList(Arrays.asList(child(sensor), child(other)));
            assertEquals("", terminalService.updateTerminal(edit));
            assertEquals(2, rows("res_terminal_rela where RESOURCE_ID = ?", gw));
            terminalService.deleteTerminal(other);
        } finally {
            // Restoring the field in finally keeps the embedded broker address out of other tests,
            // even if an assertion fails.
            ReflectionTestUtils.setField(target, "kafkaProducerServers", servers);
        }
        assertEquals("网关改", terminalService.findTerminalByResoureId(gw).getResourceName());
        // The label list is replaced, not merged: the first label is gone and only label2 remains.
        assertEquals(Collections.singletonList(label2), jdbcTemplate.queryForList(
                "select LABEL_ID from res_terminal_label_rel where TERMINAL_ID = ?", Long.class, gw));
        assertEquals(1, rows("res_terminal_rela where RESOURCE_ID = ?", gw));
        assertEquals(0, rows("res_terminal where RESOURCE_ID = ?", other));

        Properties props = new Properties();
        props.put("bootstrap.servers", KAFKA.getEmbeddedKafka().getBrokersAsString());
        // A fresh group reading from earliest sees the messages that were sent before the consumer
        // subscribed.
        props.put("group.id", "g" + unique());
        props.put("auto.offset.reset", "earliest");
        Map<String, String> actions = new HashMap<>();
        try (KafkaConsumer<String, String> consumer =
                     new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList("uploadDevice"));
            long end = System.currentTimeMillis() + 30000;
            // Polling stops once two distinct keys have arrived, or after 30 seconds.
            while (actions.size() < 2 && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(500)) {
                    JSONObject message = JSON.parseObject(record.value());
                    assertEquals(record.key(), message.getString("resourceId"));
                    // Only the last action per key is kept; the gateway's edits and the deletion
                    // of other are told apart by key.
                    actions.put(record.key(), message.getString("action"));
                }
            }
        }
        assertEquals("modify", actions.get(gw));
        assertEquals("delete", actions.get(other));

        // edits the code refuses
        assertEquals("设备名称不能为空", terminalService.updateTerminal(terminal(gw, "", "SN" + gw, spec, null)));
        // Reusing the sensor's serial, "SN" plus its id, is refused with an error.
        expectError("设备序列号", () -> terminalService.updateTerminal(terminal(gw, "网关", "SN" + sensor, spec, null)));
    }

    @Test
    public void deleteRules() {
        signIn("X-User-Id", "9001", "X-Org-Id", "8001", "X-Is-Admin", "true");
        long spec = newProduct("网关" + unique(), 701002001L, 701003003L);
        String gw = newTerminal(spec, "网关");
        String sensor = newTerminal(spec, "传感器");
        String active = newTerminal(spec, "激活");
        // This management state is one the delete must refuse.
        jdbcTemplate.update("update res_terminal set MGMT_STATE = 701005002 where RESOURCE_ID = ?", active);
        jdbcTemplate.update("insert into res_terminal_rela (RESOURCE_ID, REL_RESOURCE_ID) values (?, ?)", gw, sensor);

        // The gateway still has a child relation, so deleting it fails.
        expectError("子设备", () -> terminalService.deleteTerminal(gw));
        expectError("只有注册或停用状态", () -> terminalService.deleteTerminal(active));
        // A random non-admin user and org are refused on permission grounds.
        signIn("X-User-Id", "" + unique(), "X-Org-Id", "" + unique(), "X-Is-Admin", "false");
        expectError("权限", () -> terminalService.deleteTerminal(sensor));
        // The original user and org may delete their own device even without admin rights.
        signIn("X-User-Id", "9001", "X-Org-Id", "8001", "X-Is-Admin", "false");
        terminalService.deleteTerminal(sensor);
        // Deleting the child removes its relation, which is what lets the gateway be deleted next.
        assertEquals(0, rows("res_terminal_rela where RESOURCE_ID = ?", gw));
        terminalService.deleteTerminal(gw);

        String bySn = newTerminal(spec, "序列号");
        terminalService.deleteTerminalByTerminalSN("SN" + bySn);
        // A second delete by the same serial fails because no device has it any more.
        expectError("设备序列号", () -> terminalService.deleteTerminalByTerminalSN("SN" + bySn));
        terminalService.deleteBatchTerminal(Arrays.asList(active));
        // After the batch delete no terminal of this product is left.
        assertEquals(0, rows("res_terminal where SPEC_ID = ?", spec));
    }

    @Test
    public void disableAndEnable() {
        long spec = newProduct("传感器" + unique(), 701002001L, 701003001L);
        String a = newTerminal(spec, "a");
        String b = newTerminal(spec, "b");
        // Device a is given a different RES_STATE first, so the check shows that disabling
        // overrides it.
        jdbcTemplate.update("update res_terminal set RES_STATE = 701008001 where RESOURCE_ID = ?", a);
        terminalService.disabledTerminal(a + "," + b);
        // The states of a and b are concatenated and compared against the expected codes in one
        // assertion.
        assertEquals("701005003/701008002701005003/701008002", state(a) + state(b));
        // The empty entry between the two commas is skipped without error.
        terminalService.enableTerminal(a + ",," + b);
        assertEquals("701005001/701008002701005001/701008002", state(a) + state(b));
    }

    @Test
    public void onlineObservesLwm2mResourcesAndOfflineClearsCache() throws Exception {
        long spec = newProduct("LwM2M" + unique(), 701002004L, 701003001L);
        // Each row holds the spec, three path numbers and an access string; the row with "E" must
        // not be observed.
        for (Object[] r : new Object[][]{{3, 0, 0, "R"}, {3, 0, 1, "RW"}, {3, 0, 4, "E"}, {5, 1, 2, "R"}}) {
            jdbcTemplate.update("insert into res_spec_lwm2m_resource values (?, ?, ?, ?, ?)", spec, r[0], r[1], r[2], r[3]);
        }
        String id = newTerminal(spec, "水表");
        String imei = "86" + id;
        jdbcTemplate.update("update res_terminal set IMEI = ? where RESOURCE_ID = ?", imei, id);

        Set<String> paths = Collections.synchronizedSet(new TreeSet<String>());
        // The count of 3 matches the three readable resources expected below.
        CountDownLatch latch = new CountDownLatch(3);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18085), 0);
        server.createContext("/lwm2m/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            latch.countDown();
        });
        server.start();
        try {
            // The online change identifies the device only by IMEI; the event must still report
            // its resource id.
            Terminal online = terminal(null, null, null, null, 701008001L);
            online.setImei(imei);
            TerminalEvent event = terminalService.updateTerminalResourceState(online);
            assertEquals("uploadOnline", event.getMessageTopic());
            assertEquals(id, event.getResourceId());
            assertTrue(latch.await(20, TimeUnit.SECONDS));
            // The pause gives an unexpected fourth request time to arrive before the server stops,
            // so the set comparison would catch it.
            Thread.sleep(300);
        } finally {
            server.stop(0);
        }
        String base = "/lwm2m/" + imei + "/";
        assertEquals(new TreeSet<>(Arrays.asList(base + "3/0/0/observe", base + "3/0/1/observe",
                base + "5/1/2/observe")), paths);
        assertNotNull(redisCacheUtil.getValueByKey("Lwm2mTerminalObjects:" + id));
        assertEquals("701005001/701008001", state(id));

        Terminal offline = terminal(id, null, null, null, 701008002L);
        assertEquals("uploadOffline", terminalService.updateTerminalResourceState(offline).getMessageTopic());
        // Going offline removes the cached LwM2M object entry.
        assertNull(redisCacheUtil.getValueByKey("Lwm2mTerminalObjects:" + id));

        // a locked device keeps its state; the state-only change sets it without an event
        offline.setResourceState(701008003L);
        terminalService.updateTerminalResourceStateOnly(offline);
        assertEquals("701005001/701008003", state(id));
        offline.setResourceState(701008001L);
        // Once the device holds that state, a state change to online returns null and leaves the
        // stored state as it was.
        assertNull(terminalService.updateTerminalResourceState(offline));
        assertEquals("701005001/701008003", state(id));
        // With neither a resource id nor an IMEI, the call is refused.
        expectError("设备ID或IMEI", () -> terminalService.updateTerminalResourceState(new Terminal()));
    }
}
