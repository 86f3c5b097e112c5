/*
 * Tests TerminalService's resource-id sequence and secret lookup, its refusal to delete an IoT
 * application type still linked to a device, and its position update and terminal save paths. Each
 * test builds its own product and terminal with unique names through the shared support class,
 * calls the injected service bean, and checks the outcome by querying the tables through
 * jdbcTemplate. The tests share no state except the sequence, which they only move forward.
 */
package com.ai.bss.terminal;

import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.software.model.IotApplicationType;
import com.ai.bss.terminal.dto.TerminalPositionDto;
import com.ai.bss.terminal.dto.TerminalSecretDto;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.service.TerminalService;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** S9 ids and secrets, S11 deleteIotApplicationType, S12 position and saves, through the program's bean. */
public class TerminalIdAndUpdateServiceTest extends ApiTestSupport {

    @Autowired
    private TerminalService ts;

    @Test
    public void idsAndSecrets() {
        String key = RedisCacheUtil.RESOURCE_ID_SEQ_KEY;
        // the sequence is shared: only ever raise it
        long start = Long.parseLong(ts.getSeq()) + 1000;
        // Setting the start 1000 above the current value means a read that returns less than the
        // start proves the start was ignored. For example, if getSeq returned 500, the start is
        // 1500 and the next read must exceed 1500.
        ts.setResourceIdSeqStartingValue(key, start);
        long next = Long.parseLong(ts.getSeq());
        assertTrue(next > start);
        // getSeqByKey returns an untyped value that is cast to Long here; the stored counter must
        // be at least the last value handed out.
        assertTrue((Long) ts.getSeqByKey(key) >= next);
        ResourceSecret secret = ts.findResourceSecret();
        // The issued secret carries a resource id larger than the last sequence value read, so it
        // comes after the values this test consumed.
        assertTrue(Long.parseLong(secret.getResourceId()) > next);
        // The secret must be exactly 32 lowercase hexadecimal characters.
        assertTrue(secret.getResourceSecret().matches("[0-9a-f]{32}"));

        String id = newTerminal(newProduct("密钥" + unique(), 701002001, 701003001), "s" + unique());
        TerminalSecretDto auth = new TerminalSecretDto();
        auth.setUserName("u");
        auth.setPassWord("p");
        auth.setResourceId(id);
        // For a freshly created terminal with user "u" and password "p", the lookup is expected to
        // return the literal "secret".
        assertEquals("secret", ts.findResourceSecretByUserAuth(auth, new HashMap<>()));
        auth.setResourceId("x" + id);
        // An unknown resource id gives an empty string, not an error.
        assertEquals("", ts.findResourceSecretByUserAuth(auth, new HashMap<>()));
        auth.setPassWord(null);
        // A null password is refused with the empty-parameter message instead of a lookup result.
        assertEquals("参数不得为空!", error(() -> ts.findResourceSecretByUserAuth(auth, new HashMap<>())));
    }

    @Test
    public void deleteIotApplicationTypeOnlyWhenUnused() {
        long u = unique();
        // Both types are inserted in one statement; only their names, suffixed with u, tell them
        // apart.
        jdbcTemplate.update("insert into iot_application_type (NAME) values (?), (?)", "used" + u, "free" + u);
        // Each max(case …) picks one ID by name and ignores the nulls from the other rows, so both
        // IDs come back in a single row.
        Map<String, Object> ids = jdbcTemplate.queryForMap("select max(case when NAME=? then ID end) used,"
                + " max(case when NAME=? then ID end) free from iot_application_type", "used" + u, "free" + u);
        String device = newTerminal(newProduct("业务" + u, 701002001, 701003001), "d" + u);
        // Linking the device to the "used" type is what makes its deletion refused below.
        jdbcTemplate.update("update res_terminal set IOT_APP_TYPE_ID=? where RESOURCE_ID=?", ids.get("used"), device);
        IotApplicationType type = new IotApplicationType();
        type.setId(((Number) ids.get("used")).longValue());
        assertEquals("已在至少一台设备安装", error(() -> ts.deleteIotApplicationType(type)));
        type.setId(((Number) ids.get("free")).longValue());
        ts.deleteIotApplicationType(type);
        // A count of 1 shows that only the unlinked type was removed.
        assertEquals(1L, (long) jdbcTemplate.queryForObject("select count(1) from iot_application_type where NAME in (?, ?)",
                Long.class, "used" + u, "free" + u));
        // A type with no id is refused before any lookup.
        assertEquals("ID 必传", error(() -> ts.deleteIotApplicationType(new IotApplicationType())));
    }

    @Test
    public void positionAndSaves() {
        long u = unique();
        long spec = newProduct("存" + u, 701002001, 701003001);
        String id = newTerminal(spec, "p" + u);
        TerminalPositionDto position = new TerminalPositionDto();
        position.setResourceId(id);
        position.setLongitude("120.1");
        position.setLatitude("30.2");
        // The first update creates a position row and links it to the terminal; the returned id
        // must equal the terminal's POSITION_ID.
        Long positionId = ts.updateTerminalPosition(position);
        assertEquals(positionId, jdbcTemplate.queryForObject("select POSITION_ID from res_terminal where RESOURCE_ID=?",
                Long.class, id));
        position.setLongitude("121.5");
        // A second update for the same terminal reuses its position row rather than creating
        // another one.
        assertEquals(positionId, ts.updateTerminalPosition(position));
        assertEquals("121.5", jdbcTemplate.queryForObject("select LONGITUDE from res_position where POSITION_ID=?",
                String.class, positionId));
        position.setResourceId("x" + id);
        // An unknown resource id yields null instead of a position id.
        assertNull(ts.updateTerminalPosition(position));

        Terminal saved = new Terminal();
        saved.setResourceId(String.valueOf(unique()));
        saved.setResourceName("n" + u);
        saved.setSpecId(spec);
        ts.saveTerminal(saved);
        // DATA_STATUS comes back "1" even though the test never set it, so saveTerminal fills it
        // in.
        assertEquals("1", jdbcTemplate.queryForObject("select DATA_STATUS from res_terminal where RESOURCE_ID=?",
                String.class, saved.getResourceId()));

        Terminal edit = ts.findTerminalSimpleByResoureId(id);
        edit.setResourceName("改" + u);
        // The return value is compared with 1 as the number of rows written.
        assertEquals(1, ts.updateTerminalViaSQL(edit));
        assertEquals("改" + u, ts.findResourceNameById(id));
        // Because edit was loaded from the stored row, the update keeps the terminal's link to its
        // position.
        assertEquals(positionId, ts.findTerminalSimpleByResoureId(id).getPositionId());
    }
}
