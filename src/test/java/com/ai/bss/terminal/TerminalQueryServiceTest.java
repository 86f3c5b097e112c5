/*
 * Calls the TerminalService bean directly to cover list, paging, filtering, single-lookup, product
 * and check methods. data() builds a fixed world for each test: product A with terminals a1–a3,
 * product B with gateway g, plus an app type, a position, a label and gateway relations, all named
 * from one unique number. Most queries start from spec(), which limits results to product A so
 * other rows in the database drop out. signIn and signOut change the session the service sees, and
 * error(...) captures the message of the exception a call throws. Results are mostly compared as
 * sets of resource ids.
 */
package com.ai.bss.terminal;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.service.TerminalService;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;

/** S5-S8: TerminalService lists, single look-ups, product of a device and checks, through the program's bean. */
public class TerminalQueryServiceTest extends ApiTestSupport {

    /**
     * The service under test, taken from the application context rather than built by hand.
     */
    @Autowired
    private TerminalService ts;

    /**
     * u is this run's unique number. The rest are generated ids of the products, app type,
     * position and label.
     */
    private long u, pA, pB, app, pos, label;
    private String a1, a2, a3, g, imei, owner;

    /** Product A (direct) with a1 (own), a2 (online, IMEI, card, position, 3 days old), a3 (of another owner);
     *  gateway g of product B with children a1 and a3; label on a1 and a2. */
    @Before
    public void data() {
        // owner and imei are derived from u, so they are unique for each run.
        u = unique();
        owner = "5" + u;
        imei = "86" + u;
        pA = newProduct("表" + u, 701002001, 701003001);
        pB = newProduct("网关" + u, 701002004, 701003003);
        // insert returns the generated key of the new category row.
        long cat = insert("insert into res_resource_spec_category (CATEGORY_NAME) values (?)", "cat" + u);
        // Gives product A a category, model and vendor. findTerminalTopDtoViaSQL,
        // findProductInfoByResourceId and registeredTerminal read these later.
        jdbcTemplate.update("update res_resource_spec set CATEGORY_ID=?, DEVICE_MODEL=?, VENDOR_CODE=? where SPEC_ID=?",
                cat, "M" + u, "V" + u, pA);
        a1 = newTerminal(pA, "a1-" + u);
        a2 = newTerminal(pA, "a2-" + u);
        a3 = newTerminal(pA, "a3-" + u);
        g = newTerminal(pB, "gw-" + u);
        app = insert("insert into iot_application_type (NAME) values (?)", "app" + u);
        pos = insert("insert into res_position (LONGITUDE, LATITUDE) values ('116.4', '39.9')");
        // Sets up a2 only: state codes, IMEI, ICCID, a creation date 3 days back, a valid date 1
        // day back (inside the 2-day window used in otherListsAndDetails), an app type and a
        // position.
        jdbcTemplate.update("update res_terminal set RES_STATE=701008001, MGMT_STATE=701005002, IMEI=?, ICCID=?,"
                + " CREATE_DATE=now() - interval 3 day, VALID_DATE=now() - interval 1 day, IOT_APP_TYPE_ID=?,"
                + " POSITION_ID=? where RESOURCE_ID=?", imei, "IC" + u, app, pos, a2);
        // Moves a3's creator, creating org and org to owner, so a non-admin signed in as owner
        // sees a3 alone.
        jdbcTemplate.update("update res_terminal set CREATE_OP_ID=?, CREATE_ORG_ID=?, ORG_ID=? where RESOURCE_ID=?",
                owner, owner, owner, a3);
        // Makes g the parent of a1 and a3 with relation type '1'. This gives g two children and
        // leaves a2 as the only product-A terminal without a gateway.
        jdbcTemplate.update("insert into res_terminal_rela (RESOURCE_ID, REL_RESOURCE_ID, TERMINAL_RELA_TYPE, CREATE_DATE)"
                + " values (?, ?, '1', now()), (?, ?, '1', now())", g, a1, g, a3);
        label = insert("insert into res_label (LABEL_NAME, STYLE_COLOR) values (?, '#f00')", "lab" + u);
        // Labels a1 and a2 but not a3.
        jdbcTemplate.update("insert into res_terminal_label_rel (LABEL_ID, TERMINAL_ID) values (?, ?), (?, ?)",
                label, a1, label, a2);
    }

    @Test
    public void findTerminalListFiltersPagesAndLabels() {
        // Page index 0 is the first page, and the call writes the total into this PageInfo.
        PageInfo page = new PageInfo(0, 2);
        List<TerminalDto> list = ts.findTerminalList(spec(), page);
        assertEquals(3L, (long) page.getTotalNumber());
        assertEquals(2, list.size());
        TerminalDto first = list.get(0);
        assertEquals(a2, first.getResourceId());
        assertEquals("在线", first.getResourceStateDisplay());
        // A terminal's label ids come back as a string, and its label info joins the label name
        // and colour with '&'.
        assertEquals(label + "", first.getLabelIds());
        assertEquals("lab" + u + "&#f00", first.getLabelInfo());

        // Each filter starts from a fresh spec(), so conditions from the previous check don't
        // carry over.
        TerminalDto f = spec();
        f.setLabelIds(label + "");
        assertEquals(set(a1, a2), ids(ts.findTerminalList(f, null)));
        f = spec();
        f.setTerminalSN("SN" + a1);
        assertEquals(set(a1), ids(ts.findTerminalList(f, null)));
        assertEquals(set(a1), ids(ts.findTerminalNotPage(f)));
        f = spec();
        f.setImei(imei);
        assertEquals(set(a2), ids(ts.findTerminalList(f, null)));
        assertEquals(set(a2), ids(ts.findTerminalNotPage(f)));
        f = spec();
        // a2's state was changed in data() and a1 is excluded by id, which leaves a3.
        f.setResourceState("701008002");
        f.setNotInResourceIdList(Arrays.asList(a1));
        assertEquals(set(a3), ids(ts.findTerminalNotPage(f)));
    }

    @Test
    public void listsFollowTheSession() throws Exception {
        // stranger owns nothing and holds no privileges unless they are given in the headers.
        String stranger = "6" + u;
        signIn("X-User-Id", owner, "X-Org-Id", owner, "X-Is-Admin", "false");
        assertEquals(set(a3), ids(ts.findTerminalList(spec(), null)));
        assertEquals(set(a3), ids(ts.findTerminalNotPage(spec())));
        // With an object privilege on a1, the owner sees a1 only, and a3 no longer appears.
        signIn("X-User-Id", owner, "X-Org-Id", owner, "X-Is-Admin", "false", "X-Priv-Object", a1);
        assertEquals(set(a1), ids(ts.findTerminalList(spec(), null)));
        assertEquals(set(a1), ids(ts.findTerminal(spec())));
        // An org privilege on owner's org lets the stranger see a3 through the list, SQL and
        // detail queries.
        signIn("X-User-Id", stranger, "X-Org-Id", stranger, "X-Is-Admin", "false", "X-Priv-Org", owner);
        assertEquals(set(a3), ids(ts.findTerminalList(spec(), null)));
        assertEquals(set(a3), ids(ts.findTerminalViaSQL(spec())));
        assertEquals(set(a3), ids(ts.findTerminalDetails(spec())));
        signIn("X-User-Id", stranger, "X-Org-Id", stranger, "X-Is-Admin", "false");
        // Without any access, the paged list returns null instead of an empty list, and the single
        // lookups throw.
        assertNull(ts.findTerminalList(spec(), null));
        assertEquals("无权限操作设备", error(() -> ts.findTerminalDtoByResoureId(a1)));
        assertEquals("无权限操作设备", error(() -> ts.findTerminalDetailsByResoureId(a1)));
        // With no session, the lists are unrestricted again.
        signOut();
        assertEquals(set(a1, a2, a3), ids(ts.findTerminalList(spec(), null)));
        assertEquals(a1, ts.findTerminalDtoByResoureId(a1).getResourceId());
    }

    @Test
    public void otherListsAndDetails() {
        // Index 1 with size 2 is the second page: 3 rows leave 1 on it.
        PageInfo page = new PageInfo(1, 2);
        List<TerminalDto> details = ts.findTerminalDetails(spec(), page);
        assertEquals(3L, (long) page.getTotalNumber());
        assertEquals(1, details.size());
        TerminalDto d = details.get(0);
        assertEquals(a2, d.getResourceId());
        assertEquals(a2, d.getPositionInfo().getResourceId());
        assertEquals("app" + u, d.getIotAppTypeName());
        assertEquals(label + "", d.getLabelIds());
        TerminalDto byName = new TerminalDto();
        // Looks up the gateway by name. Its child count of 2 comes from the two relations made in
        // data().
        byName.setResourceIdOrNa("gw-" + u);
        assertEquals(2L, (long) ts.findTerminalDetails(byName).get(0).getChildResCount());

        // a1 and a3 have a gateway parent, so only a2 is listed.
        assertEquals(set(a2), ids(ts.findNoGatewayTerminalList(spec(), new PageInfo(0, 10))));
        TerminalDto f = spec();
        // resourceIdOrNa matches either a resource id or a resource name.
        f.setResourceIdOrNa(a1);
        assertEquals(set(a1), ids(ts.findTerminalSimpleList(f)));
        f.setResourceIdOrNa("a1-" + u);
        assertEquals(set(a1), ids(ts.findTerminalSimpleList(f)));
        assertEquals(set(a1, a2, a3), ids(ts.findTerminal(spec(), null)));
        Terminal byImei = new Terminal();
        byImei.setImei(imei);
        assertEquals(set(a2), ids(ts.findTerminalByTerminalCha(byImei, null, new PageInfo(0, 10))));
        TerminalDto card = new TerminalDto();
        // Customer 114 is the one the terminals get when created, as the customer lookup in
        // oneTerminal also shows. The name fragment "-" plus u matches all three names, and a2 is
        // the only one given an ICCID.
        card.setCustomerIdList(new Long[] {114L});
        card.setResourceIdOrNa("-" + u);
        assertEquals(set(a2), ids(ts.findBindingCard(card)));
        // The window runs from 2 days ago to now and contains a2's valid date of 1 day ago.
        assertEquals(set(a2), ids(ts.findTerminalsByValidDate(spec(),
                new Date(System.currentTimeMillis() - 2 * 86400000L), new Date())));
        List<Terminal> viaSql = ts.findTerminalViaSQL(spec());
        assertEquals(set(a1, a2, a3), ids(viaSql));
        assertEquals("表" + u, viaSql.get(0).getSpecName());
        // Moving a3 to customer 115 lets the customer-list filter select it alone.
        jdbcTemplate.update("update res_terminal set CUST_ID=115 where RESOURCE_ID=?", a3);
        f = spec();
        f.setCustomerIdList(new Long[] {115L});
        assertEquals(set(a3), ids(ts.findTerminalViaSQL(f)));
    }

    @Test
    public void oneTerminal() {
        Set<String> children = new HashSet<>();
        // Relations loaded with the gateway carry the child's name.
        for (TerminalRelation r : ts.findTerminalByResoureId(g).getTerminalRelationList()) {
            children.add(r.getRelResourceName());
        }
        assertEquals(set("a1-" + u, "a3-" + u), children);
        TerminalDto dto = ts.findTerminalDtoByResoureId(a2);
        assertEquals(a2, dto.getPositionInfo().getResourceId());
        assertEquals("116.4", dto.getPositionInfo().getLongitude());
        assertEquals("表" + u, ts.findTerminalDetailsByResoureId(a2).getSpecName());
        // Several ids are passed as one comma-separated string.
        assertEquals(set(a1, a2), ids(ts.findTerminalDtoByResoureIds(a1 + "," + a2)));
        assertEquals("cat" + u, ts.findTerminalTopDtoViaSQL(a1).getCategoryName());
        assertEquals(a1, ts.findByTerminalSN("SN" + a1).getResourceId());
        assertEquals(a2, ts.findTerminalByImei(imei).getResourceId());
        assertEquals(set(a2), ids(ts.findByPositionId(pos)));
        assertEquals(a1, ts.findByResourceIdAndCustomerId(a1, 114L).getResourceId());
        // A matching id with a different customer gives null rather than an exception.
        assertNull(ts.findByResourceIdAndCustomerId(a1, 115L));
        assertEquals(a1, ts.findByResourceIdAndSpecId(a1, pA).getResourceId());
        assertNull(ts.findByResourceIdAndSpecId(a1, pB));
        assertEquals("a1-" + u, ts.findResourceNameById(a1));
        assertEquals("设备不存在", error(() -> ts.findTerminalByResoureId("x" + u)));
    }

    @Test
    public void productOfTerminal() {
        assertEquals("表" + u, ts.findProductByResoureId(a1).getSpecName());
        assertEquals("M" + u, ts.findProductInfoByResourceId(a1).getDeviceModel());
        // An empty id string counts as the same product. A mix of product A and B terminals
        // throws.
        assertTrue(ts.checkSameProduct(a1 + "," + a2));
        assertTrue(ts.checkSameProduct(""));
        assertEquals("选择的设备不属于同一个产品！", error(() -> ts.checkSameProduct(a1 + "," + g)));
    }

    @Test
    public void checks() {
        Terminal t = new Terminal();
        t.setSpecId(pA);
        t.setCustomerId(114L);
        // The padded name still matches a1. Without a resource id, checkResourceName reports true,
        // and with a1's own id it reports false.
        t.setResourceName(" a1-" + u + " ");
        assertTrue(ts.checkResourceName(t));
        t.setResourceId(a1);
        assertFalse(ts.checkResourceName(t));

        t.setResourceId(null);
        // checkTerminalSN has the opposite sense: false while another product-A terminal holds the
        // SN, true for the terminal's own SN or under product B.
        t.setTerminalSN("SN" + a1);
        assertFalse(ts.checkTerminalSN(t));
        t.setResourceId(a1);
        assertTrue(ts.checkTerminalSN(t));
        t.setResourceId(null);
        t.setSpecId(pB);
        assertTrue(ts.checkTerminalSN(t));

        // Results seen here: 2 when another terminal holds the IMEI, 0 when it is a2's own, and 1
        // for the value "123".
        t.setImei(imei);
        assertEquals(2, ts.checkIMEI(t));
        t.setResourceId(a2);
        assertEquals(0, ts.checkIMEI(t));
        t.setImei("123");
        assertEquals(1, ts.checkIMEI(t));

        // SN, app type, model and vendor all match a2 and product A, which gives "0". Changing the
        // vendor gives "1", and a missing SN throws.
        TerminalDto r = new TerminalDto();
        r.setTerminalSN("SN" + a2);
        r.setIotAppTypeId(app);
        r.setDeviceModel("M" + u);
        r.setVendorCode("V" + u);
        assertEquals("0", ts.registeredTerminal(r));
        r.setVendorCode("W" + u);
        assertEquals("1", ts.registeredTerminal(r));
        r.setTerminalSN(null);
        assertEquals("设备序列号不能为空", error(() -> ts.registeredTerminal(r)));
    }

    /**
     * Restricting to product A keeps terminals from other tests out of the results.
     */
    private TerminalDto spec() {
        TerminalDto f = new TerminalDto();
        f.setSpecId(pA);
        return f;
    }

    private long insert(String sql, Object... args) {
        KeyHolder key = new GeneratedKeyHolder();
        jdbcTemplate.update(c -> {
            PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps;
        }, key);
        return key.getKey().longValue();
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Accepts a list of Terminal or TerminalDto objects. A null list gives an empty set.
     */
    private static Set<String> ids(List<?> rows) {
        Set<String> ids = new HashSet<>();
        if (rows != null) {
            for (Object r : rows) {
                ids.add(r instanceof Terminal ? ((Terminal) r).getResourceId() : ((TerminalDto) r).getResourceId());
            }
        }
        return ids;
    }
}
