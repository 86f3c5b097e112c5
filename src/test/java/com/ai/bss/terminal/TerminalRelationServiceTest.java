/*
 * Exercises every method of TerminalRelationService on one gateway with two child devices. It
 * saves relations, rejects a self-link, queries in both directions, pages and filters, builds the
 * topology and then deletes in several ways. Each step depends on the relations left by the one
 * before, so the single test must run its steps in order. Ids and names come from unique() and the
 * gateway's own id, so other data doesn't interfere.
 */
package com.ai.bss.terminal;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.TerminalRelationDto;
import com.ai.bss.terminal.dto.TopologicalRelationDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.service.TerminalRelationService;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.*;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** S13: parent/child relations of terminals, every method of TerminalRelationService. */
public class TerminalRelationServiceTest extends ApiTestSupport {

    /**
     * The service under test, taken from the application context.
     */
    @Autowired
    private TerminalRelationService relations;

    /**
     * The child may be null when a query or delete only needs the parent.
     */
    private static TerminalRelation rel(String parent, String child) {
        TerminalRelation relation = new TerminalRelation();
        relation.setResourceId(parent);
        relation.setRelResourceId(child);
        return relation;
    }

    /**
     * Keeps the service's order, so list equality also checks ordering.
     */
    private static List<String> ids(List<Terminal> terminals) {
        return terminals.stream().map(Terminal::getResourceId).collect(Collectors.toList());
    }

    @Test
    public void parentWithTwoChildren() {
        long gwSpec = newProduct("网关" + unique(), 701002001L, 701003003L);
        long subSpec = newProduct("子设备" + unique(), 701002001L, 701003001L);
        String category = "类" + unique();
        jdbcTemplate.update("insert into res_resource_spec_category (CATEGORY_NAME) values (?)", category);
        // Both products get the same category, which is found again by its unique name.
        jdbcTemplate.update("update res_resource_spec set CATEGORY_ID = (select CATEGORY_ID from "
                + "res_resource_spec_category where CATEGORY_NAME = ?) where SPEC_ID in (?, ?)", category, gwSpec, subSpec);
        String gw = newTerminal(gwSpec, "网关");
        // Child names include the gateway id, so name filters match only these children.
        String c1 = newTerminal(subSpec, "温度" + gw);
        String c2 = newTerminal(subSpec, "湿度" + gw);

        // Both the single and the list overloads are used. The saved relation comes back with type
        // "1" and its id.
        TerminalRelation first = relations.saveTerminalRelation(rel(gw, c1));
        relations.saveTerminalRelation(Collections.singletonList(rel(gw, c2)));
        assertEquals("1", first.getTerminalRelType());
        assertEquals("设备不能关联自身！", error(() -> relations.saveTerminalRelation(rel(gw, gw))));

        assertEquals(2L, (long) relations.countByResourceId(gw));
        assertEquals(2, relations.findTerminalRelations(rel(gw, null)).size());
        assertEquals(Arrays.asList(c1, c2), ids(relations.findTerminalRelationsByResourceId(gw)));
        // Queries also run upward, from a child to its parent.
        assertEquals(Collections.singletonList(gw), ids(relations.findUpTerminalByRelTermianlId(c2)));
        assertEquals(gw, relations.findUpTerminalRelations(rel(c1, null)).get(0).getResourceId());
        assertEquals(first.getTerminalRelaId(),
                relations.findTerminalRelationByResourceIdAndRelResourceId(gw, c1).get(0).getTerminalRelaId());

        TerminalRelationDto probe = new TerminalRelationDto();
        probe.setTerminalRelaId(first.getTerminalRelaId());
        assertEquals("温度" + gw, relations.findTerminalRelationByTerminalRelationId(probe).getRelResourceName());

        probe = new TerminalRelationDto();
        probe.setResourceId(gw);
        // A page of size 1: the total still counts both children, and c2 comes first.
        PageInfo page = new PageInfo(0, 1);
        List<?> rows = relations.findTerminalRelationList(probe, page).getResult();
        assertEquals(2L, (long) page.getTotalNumber());
        assertEquals(c2, ((TerminalRelation) rows.get(0)).getRelResourceId());
        // Filtering by c1's name leaves one row, whose child product id is returned as a string.
        probe.setRelResourceName("温度" + gw);
        rows = relations.findTerminalRelationList(probe, null).getResult();
        assertEquals(1, rows.size());
        assertEquals(String.valueOf(subSpec), ((TerminalRelation) rows.get(0)).getRelResSpecId());

        // The topology node carries the gateway's name and its product category, with both
        // children attached.
        TopologicalRelationDto topology = relations.getDeviceTopologicalRelation(gw);
        assertEquals("网关", topology.getNode().getName());
        assertEquals(category, topology.getNode().getCategoryName());
        assertEquals(2, topology.getChildren().size());

        probe = new TerminalRelationDto();
        probe.setTerminalRelaId(first.getTerminalRelaId());
        // Deletes one relation by its id, then c2's upward relations as a list. Together these
        // leave the gateway with no children.
        relations.deleteTerminalRelation(probe);
        relations.deleteTerminalRelations(relations.findUpTerminalRelations(rel(c2, null)));
        assertEquals(0L, (long) relations.countByResourceId(gw));

        // c1→c2 is added as well, so the parent delete can be shown to leave it alone.
        relations.saveTerminalRelation(Arrays.asList(rel(gw, c1), rel(gw, c2), rel(c1, c2)));
        relations.deleteTerminalRelationByResourceId(rel(gw, null));
        assertEquals(0L, (long) relations.countByResourceId(gw));
        assertEquals(1L, (long) relations.countByResourceId(c1));
        // c1's count drops to 0, so deleting by c2 removes the relation where c2 is the child.
        relations.deleteBatchRelations(Collections.singletonList(c2));
        assertEquals(0L, (long) relations.countByResourceId(c1));
    }
}
