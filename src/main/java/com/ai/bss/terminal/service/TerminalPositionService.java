/*
 * Declares saving, reading, updating and logically deleting terminal positions, plus queries for
 * position lists, one of them split by terminal ownership. Every method declares BaseException, so
 * each caller must catch it or pass it on.
 */
package com.ai.bss.terminal.service;

import com.ai.abc.exception.BaseException;
import com.ai.bss.terminal.dto.TerminalPositionDto;
import com.ai.bss.terminal.model.TerminalPosition;

import java.util.List;

public interface TerminalPositionService {

    /**
     * Takes a site id and the event's position as a string and returns nothing, unlike
     * saveTerminalPosition, which takes an entity and returns the saved one.
     */
    void saveTerminalEventPosition(Long siteId, String eventPosition) throws BaseException;
    TerminalPosition saveTerminalPosition(TerminalPosition terminalPosition) throws BaseException;

    /**
     * 根据positionId逻辑删除实时位置
     *
     * @param positionId
     */
    void deleteTerminalPosition(Long positionId) throws BaseException;

    /**
     * 单个查询
     */
    TerminalPosition findByPositionId(Long positionId) throws BaseException;

    /**
     * 修改
     */
    void updateByTerminalPosition(TerminalPosition terminalPosition) throws BaseException;

    /**
     * web新弹签保存实时位置
     *
     * @param terminalPosition
     */
    void saveTerminalPositionByWeb(TerminalPosition terminalPosition) throws BaseException;

    /**
     * 查询位置信息
     *
     * @param terminalPositionDto
     */
    List<TerminalPositionDto> queryPositionInfoList(TerminalPositionDto terminalPositionDto) throws BaseException;

    /**
     * 查询位置信息，按终端归属区分
     *
     * @param terminalPositionDto
     */
    List<TerminalPositionDto> queryPositionInfoListByLiaoning(TerminalPositionDto terminalPositionDto) throws BaseException;
}
