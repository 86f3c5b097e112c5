/*
 * Declares creating, deleting and querying links between terminals and labels. Deletion can target
 * one relation id, a batch of relation entities, or every relation of a terminal id.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.model.TerminalLabelRelation;

import java.util.List;

public interface TerminalLabelRelaService {
    /**
     * 创建终端标签关系
     */
    void createTerminalLabelRelation(CreateTerminalLabelRelaDto createTerminalLabelRelaDto);

    /**
     * 删除终端标签关系
     */
    boolean deleteTerminalLabelRelation(Long terminalLabelId);
    /**
     * Batch deletion takes relation entities rather than ids and, like the single delete, reports
     * the outcome as a boolean.
     */
    boolean deleteTerminalLabelRelationBatch(List<TerminalLabelRelation> terminalLabelRelations);

    boolean deleteTerminalLabelRelationByTerminalId(String terminalId);

    /**
     * 查询终端所有标签信息, pageInfo=null 查所有
     */
    List<TerminalLabelRespDto> queryTerminalLabelRelation(TerminalLabelRelaDto terminalLabelRelaDto, PageInfo pageInfo);

    /**
     * Takes and returns TerminalLabelRelation entities, unlike queryTerminalLabelRelation, which
     * returns TerminalLabelRespDto rows.
     */
    List<TerminalLabelRelation> getTerminalLabelRelationList(TerminalLabelRelation terminalLabelRelation);
}
