package com.ai.bss.terminal.service;

import com.ai.abc.metadata.model.AiMetaData;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.terminal.dto.TerminalMessageParsingDto;

import java.util.List;

/**
 * 终端产品管理服务：产品查询、删除及消息解析定义查询
 */
public interface TerminalProductService {

    /**
     * 根据产品ID或名称分页查询产品；dto、page均可为空（为空时不过滤、不分页）。
     * 分页时把总数写入page.totalNumber。从不返回null。
     */
    List<ResourceSpecDto> findResourceSpecBySpecIdOrName(ResourceSpecDto resourceSpecDto, PageInfo page);

    /**
     * 查询单个产品信息；产品ID为空或产品不存在时抛出BaseException
     */
    ResourceSpecDto findResourceSpec(Long specId);

    /**
     * 不分页查询产品列表
     */
    List<ResourceSpecDto> findResourceSpecAllNotPage(String specName);

    /**
     * 删除产品；产品ID为空、产品不存在或仍有设备使用该产品时抛出BaseException
     */
    void deleteResourceSpec(ResourceSpecDto resourceSpecDto);

    /**
     * 查询产品消息的解析定义（消息名称、主题及字段）
     */
    AiMetaData findTerminalMessageParsing(TerminalMessageParsingDto terminalMessageParsingDto);
}
