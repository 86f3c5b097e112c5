package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.terminal.dto.CountDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalStateDto;
import com.ai.bss.terminal.model.Terminal;

import java.util.List;

/**
 * 智能网关管理服务对外接口信息，负责处理由调用者指定的业务操作，
 * 通常为粗粒度的服务调用，并对多个领域服务或者基础设施服务进行聚合和封装。
 * 不直接依赖基础设施服务。
 */
public interface TerminalAppService {

    /**
     * 以产品为例，查询出产品、并按在线状态统计个数
     */
    List<CountDto> countTerminalNumber(TerminalDto terminalDto);
    /*
    * 分页查询终端产品
    * */
    List<ResourceSpecDto> findPageTerminalProductList(ResourceSpecDto resourceSpecDto, PageInfo pageInfo);

    /*
    * 不分页查询终端产品列表
    * */
    List<ResourceSpecDto> findTerminalProductListNotPage(String specName);
    /*
    * 统计上下线
    * */
    List<TerminalStateDto> countTerminalOnOffStatus(TerminalDto terminalDto);
    /**
     * 分页查询终端信息
     */
    List<TerminalDto> findPageTerminalList(TerminalDto terminalDto, PageInfo pageInfo);
    /**
     * 新增终端信息
     */
    Terminal addTerminal(Terminal terminal);
}
