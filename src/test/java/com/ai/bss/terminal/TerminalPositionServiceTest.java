/*
 * Tests TerminalPositionService: saving positions, saving from the web (which also links the
 * device), updating, finding and deleting, and applying positions carried in JSON events. It also
 * tests the two map list queries. The at helper builds a position, and positionOf and rows read
 * the device link and the position rows back through jdbcTemplate. Each test creates its own
 * product and devices.
 */
package com.ai.bss.terminal;

import com.ai.bss.terminal.dto.TerminalPositionDto;
import com.ai.bss.terminal.model.TerminalPosition;
import com.ai.bss.terminal.service.TerminalPositionService;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class TerminalPositionServiceTest extends ApiTestSupport {

    @Autowired
    TerminalPositionService positionService;

    static TerminalPosition at(String resourceId, String lat, String lon) {
        TerminalPosition p = new TerminalPosition();
        p.setResourceId(resourceId);
        p.setLatitude(lat);
        p.setLongitude(lon);
        return p;
    }

    Long positionOf(String resourceId) {
        return jdbcTemplate.queryForObject("select POSITION_ID from res_terminal where RESOURCE_ID = ?", Long.class,
                resourceId);
    }

    int rows(Long positionId) {
        return jdbcTemplate.queryForObject("select count(*) from res_position where POSITION_ID = ?", Integer.class,
                positionId);
    }

    /** Save, save from the web (links the device), update, find, delete (unlinks the device). */
    @Test
    public void positions() {
        long specId = newProduct("点位产品" + unique(), 701002001L, 701003001L);
        String a = newTerminal(specId, "点位设备" + unique());
        String b = newTerminal(specId, "点位设备" + unique());
        // A plain save returns the stored position with its new id; it is read back by that id,
        // not through the device.
        Long p1 = positionService.saveTerminalPosition(at(a, "41.8", "123.4")).getPositionId();
        assertEquals("123.4", positionService.findByPositionId(p1).getLongitude());
        positionService.saveTerminalPositionByWeb(at(b, "38.9", "121.6"));
        // The web save links the position to device b, so b's POSITION_ID finds it.
        Long p2 = positionOf(b);
        assertEquals("38.9", positionService.findByPositionId(p2).getLatitude());

        TerminalPosition moved = at(b, "39.0", "121.7");
        moved.setPositionId(p2);
        positionService.updateByTerminalPosition(moved);
        assertEquals("39.0", positionService.findByPositionId(p2).getLatitude());
        // No position has id -1, so the update is refused.
        moved.setPositionId(-1L);
        assertEquals("数据库查找的设备点位为空", error(() -> positionService.updateByTerminalPosition(moved)));
        // A null id gives null rather than an error.
        assertNull(positionService.findByPositionId(null));

        // Deleting p2 removes its row and clears b's link, while p1's row stays.
        positionService.deleteTerminalPosition(p2);
        assertEquals(0, rows(p2));
        assertNull(positionOf(b));
        assertEquals(1, rows(p1));
    }

    /** saveTerminalEventPosition: links a new position, then updates that same row; bad input is refused. */
    @Test
    public void eventPosition() {
        long specId = newProduct("点位产品" + unique(), 701002001L, 701003001L);
        String a = newTerminal(specId, "点位设备" + unique());
        // The template takes latitude first, then longitude.
        String event = "{\"resourceId\":\"" + a + "\",\"eventPosition\":{\"latitude\":\"%s\",\"longitude\":\"%s\"}}";
        positionService.saveTerminalEventPosition(1L, String.format(event, "41.8", "123.4"));
        Long p = positionOf(a);
        assertEquals("123.4", positionService.findByPositionId(p).getLongitude());
        // The second event updates the position already linked, so the device keeps the same id.
        positionService.saveTerminalEventPosition(1L, String.format(event, "42.0", "124.0"));
        assertEquals(p, positionOf(a));
        assertEquals("42.0", positionService.findByPositionId(p).getLatitude());

        // Neither refused event changes the device's link, as the final check shows.
        assertEquals("事件点位为空", error(() ->
                positionService.saveTerminalEventPosition(1L, "{\"resourceId\":\"" + a + "\"}")));
        assertEquals("设备点位经纬度缺失", error(() ->
                positionService.saveTerminalEventPosition(1L, "{\"resourceId\":\"" + a + "\",\"eventPosition\":{}}")));
        assertEquals(p, positionOf(a));
    }

    /** The map lists: all devices with their position, and the Liaoning list only inside China's bounding box. */
    @Test
    public void mapLists() {
        long specId = newProduct("地图产品" + unique(), 701002001L, 701003001L);
        String in = newTerminal(specId, "境内" + unique());
        String out = newTerminal(specId, "境外" + unique());
        newTerminal(specId, "无点位" + unique());
        positionService.saveTerminalPositionByWeb(at(in, "41.8", "123.4"));
        positionService.saveTerminalPositionByWeb(at(out, "48.8", "2.3"));
        TerminalPositionDto dto = new TerminalPositionDto();
        dto.setResourceSpecId(specId);
        List<TerminalPositionDto> list = positionService.queryPositionInfoList(dto);
        // All three devices are listed, including the one without a position.
        assertEquals(3, list.size());
        dto.setResourceId(in);
        assertEquals("123.4", positionService.queryPositionInfoList(dto).get(0).getLongitude());
        dto.setResourceId(null);
        List<TerminalPositionDto> china = positionService.queryPositionInfoListByLiaoning(dto);
        // Only the device at latitude 41.8, longitude 123.4 is returned; the one at 48.8, 2.3
        // falls outside the box.
        assertEquals(1, china.size());
        assertEquals(in, china.get(0).getResourceId());
    }
}
