package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.protocol.ResponseResult;
import com.ai.bss.terminal.dto.TerminalRelationDto;
import com.ai.bss.terminal.dto.TopologicalRelationDto;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalRelation;

import java.util.List;

/**
 * terminal relation service interface
 */
public interface TerminalRelationService {
    /**
     * save terminal relation
     *
     * @param terminalRelation
     */
    TerminalRelation saveTerminalRelation(TerminalRelation terminalRelation);

    /**
     * save terminal relations
     *
     * @param terminalRelations
     */
    List<TerminalRelation> saveTerminalRelation(Iterable<TerminalRelation> terminalRelations);

    /**
     * delete terminal relation
     *
     * @param terminalRelationDto
     */
    void deleteTerminalRelation(TerminalRelationDto terminalRelationDto);

    /**
     * delete terminal relations
     *
     * @param terminalRelations
     */
    void deleteTerminalRelations(Iterable<TerminalRelation> terminalRelations);

    /**
     * 根据父设备id删除所有子设备
     *
     * @param terminalRelation
     */
    void deleteTerminalRelationByResourceId(TerminalRelation terminalRelation);

    /**
     * find terminal relation by terminal relation id
     *
     * @param terminalRelationDto
     */
    TerminalRelationDto findTerminalRelationByTerminalRelationId(TerminalRelationDto terminalRelationDto);

    /**
     * find terminal relations
     *
     * @param terminalRelation
     */
    List<TerminalRelation> findTerminalRelations(TerminalRelation terminalRelation);

    /**
     * find terminal by resourceId from terminal relations
     *
     * @param resourceId
     */
    List<Terminal> findTerminalRelationsByResourceId(String resourceId);

    /**
     * find terminal relations by resourceId and relResourceId
     *
     * @param resourceId
     * @param relResourceId
     */
    List<TerminalRelation> findTerminalRelationByResourceIdAndRelResourceId(String resourceId, String relResourceId);

    /**
     * 查询终端的上级终端
     *
     * @param terminalRelation
     */
    List<TerminalRelation> findUpTerminalRelations(TerminalRelation terminalRelation);

    /**
     * 根据relTerminalId查询上级terminal
     *
     * @param relTerminalId
     */
    List<Terminal> findUpTerminalByRelTermianlId(String relTerminalId);

    /**
     * Returns the number of terminal relations by resourceId.
     *
     * @param resourceId the resourceId
     * @return the number of terminal relations by resourceId
     */
    Long countByResourceId(String resourceId);

    /**
     * 分页查询终端关系
     */
    ResponseResult<List> findTerminalRelationList(TerminalRelationDto terminalRelationDto, PageInfo pageInfo);

    /**
     * 查询设备的拓扑关系
     */
    TopologicalRelationDto getDeviceTopologicalRelation(String deviceId);

    /**
     * 去除控制项时删除相关批量数据
     */
    void deleteBatchRelations(List<String> terminalProfileIds);
}
