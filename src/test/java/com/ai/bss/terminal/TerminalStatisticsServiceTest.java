/*
 * Checks TerminalService's statistics and counting methods against one new product with three
 * terminals. Two of the terminals are moved to a far-back day and one gets a changed state. Where
 * a count covers the whole database, the test records a baseline first or only checks bounds,
 * because other data can be present. It ends by building a group with a subgroup to test the group
 * counts.
 */
package com.ai.bss.terminal;

import com.ai.bss.resource.spec.dto.TrendsDto;
import com.ai.bss.terminal.dto.CountDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalStateDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalService;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static org.junit.Assert.*;

/** S10: TerminalService statistics, counts, group and date queries, through the program's bean. */
public class TerminalStatisticsServiceTest extends ApiTestSupport {

    /**
     * The service under test, taken from the application context.
     */
    @Autowired
    private TerminalService ts;

    @Test
    public void statisticsAndCounts() {
        long u = unique();
        long p = newProduct("统计" + u, 701002001, 701003001);
        // Chooses a day between 400 and 20399 days back that varies with u, for example 523 days
        // back when u % 20000 is 123.
        String day = jdbcTemplate.queryForObject("select curdate() - interval ? day", String.class, 400 + u % 20000);
        String today = jdbcTemplate.queryForObject("select curdate()", String.class);
        // A baseline count for that day, so the later check measures only the two terminals moved
        // there.
        long trendBefore = trend(day);
        String a = newTerminal(p, "a" + u), b = newTerminal(p, "b" + u), c = newTerminal(p, "c" + u);
        jdbcTemplate.update("update res_terminal set RES_STATE=701008001, MGMT_STATE=701005002 where RESOURCE_ID=?", b);
        jdbcTemplate.update("update res_terminal set CREATE_DATE=? where RESOURCE_ID in (?, ?)", day + " 10:00:00", a, b);

        TerminalDto f = new TerminalDto();
        f.setSpecId(p);
        // A TreeMap sorts the state codes, which makes the string comparison independent of result
        // order.
        assertEquals("{ACTIVATED=1, OFFLINE=2, ONLINE=1, REGISTERED=2}", states(f).toString());
        // With an object privilege on a only, the statistics count just that one terminal.
        signIn("X-User-Id", "9001", "X-Org-Id", "8001", "X-Is-Admin", "false", "X-Priv-Object", a);
        assertEquals("{OFFLINE=1, REGISTERED=1}", states(f).toString());
        signOut();

        Map<String, Long> online = new HashMap<>();
        // Rows are keyed by product id, plus an "allOnline" total.
        for (CountDto dto : ts.countOnlineTerminal()) {
            online.put(dto.getName(), dto.getCountValue());
        }
        assertEquals(1L, (long) online.get(String.valueOf(p)));
        assertTrue(online.get("allOnline") >= 1);
        assertEquals(2, trend(day) - trendBefore);

        // Direct counts taken before and after bracket the service count, so rows added meanwhile
        // don't fail the check.
        long before = count();
        int viaSql = ts.countViaSQL();
        long after = count();
        assertTrue(viaSql > 0 && viaSql >= Math.min(before, after) && viaSql <= Math.max(before, after));
        assertTrue(ts.countTerminal() > 0);

        assertEquals(3, ts.countBySpecId(p));
        assertEquals(1, ts.countBySpecIdAndResourceState(p, 701008001L));
        assertEquals(1, ts.countBySpecIdAndCreateDateContains(p, new Date(System.currentTimeMillis() - 86400000L)));
        assertEquals(1, ts.countBySpecIdAndResourceStateViaSQL(p, 701008001L));
        assertTrue(ts.countBySpecIdAndResourceStateViaSQL(null, 701008001L) >= 1);
        assertEquals(1, ts.countBySpecIdAndMgmtStateViaSQL(p, 701005002L));
        // Two terminals fall on the chosen day, and a null day counts all three.
        assertEquals(2, ts.countBySpecIdAndCreateDateViaSQL(p, day));
        assertEquals(3, ts.countBySpecIdAndCreateDateViaSQL(p, null));
        assertEquals(3, ts.countBySpecIdViaSQL(p));
        assertEquals(2L, (long) ts.countBySpecIdAndResourceStateGroupViaSQL(Collections.singletonList(p), 701008002L));
        Set<String> onDay = new HashSet<>();
        for (Terminal t : ts.findTerminalBySpecIdAndCreateDateViaSQL(p, day)) {
            onDay.add(t.getResourceId());
        }
        assertEquals(new HashSet<>(Arrays.asList(a, b)), onDay);

        // Builds group g with subgroup s. a joins the group today and c joins the subgroup two
        // days ago.
        jdbcTemplate.update("insert into res_group (GROUP_NAME, UP_GROUP_ID, CREATE_DATE) values (?, 0, now())", "g" + u);
        long group = jdbcTemplate.queryForObject("select GROUP_ID from res_group where GROUP_NAME=?", Long.class, "g" + u);
        jdbcTemplate.update("insert into res_group (GROUP_NAME, UP_GROUP_ID, CREATE_DATE) values (?, ?, now())", "s" + u, group);
        long sub = jdbcTemplate.queryForObject("select GROUP_ID from res_group where GROUP_NAME=?", Long.class, "s" + u);
        jdbcTemplate.update("insert into res_terminal_group_rel (GROUP_ID, TERMINAL_ID, CREATE_DATE) values"
                + " (?, ?, now()), (?, ?, now() - interval 2 day)", group, a, sub, c);
        // Subgroup members are included, so the group count is 2.
        assertEquals(2L, (long) ts.countByGroupViaSQL(group));
        assertEquals(1, ts.findTerminalByGroupAndCreateDateViaSQL(group, today).size());
    }

    /**
     * Maps each state code to its count for the given filter.
     */
    private Map<String, Long> states(TerminalDto f) {
        Map<String, Long> counts = new TreeMap<>();
        for (TerminalStateDto s : ts.findResourceStatusStatistics(f)) {
            counts.put(s.getResStateCode(), s.getStateCount());
        }
        return counts;
    }

    /**
     * Returns 0 when the day has no entry in the trend list.
     */
    private long trend(String day) {
        for (TrendsDto t : ts.findTerminalsOrderByCreateDateViaSQL()) {
            if (day.equals(t.getDays())) {
                return t.getCount();
            }
        }
        return 0;
    }

    private long count() {
        return jdbcTemplate.queryForObject("select count(1) from res_terminal", Long.class);
    }
}
