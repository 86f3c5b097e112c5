package com.ai.bss.terminal;

import com.ai.bss.terminal.service.GroupAreaService;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.List;

/** Jobs A1-A9: the group tests run on /dmp/area (paths end in "Area", messages say 区域). */
public class GroupAreaControllerTest extends GroupControllerTest {

    @Autowired
    private GroupAreaService groupAreaService;

    @Override
    protected String url(String job) {
        return "/dmp/area/" + job + "Area";
    }

    @Override
    protected String word() {
        return "区域";
    }

    @Override
    protected String table() {
        return "res_group_area";
    }

    @Override
    protected List<Long> terminalIds(long groupId) {
        return groupAreaService.queryTerminalIdInGroupArea(groupId);
    }
}
