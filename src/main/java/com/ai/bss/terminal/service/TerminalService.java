package com.ai.bss.terminal.service;

import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.resource.spec.dto.TrendsDto;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.software.model.IotApplicationType;
import com.ai.bss.terminal.dto.CountDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalPositionDto;
import com.ai.bss.terminal.dto.TerminalSecretDto;
import com.ai.bss.terminal.dto.TerminalStateDto;
import com.ai.bss.terminal.dto.TopologicDto;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalCha;
import com.ai.bss.terminal.model.TerminalGroupRelation;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;

/**
 * 终端
 */
public interface TerminalService {
    /**
     * 新增
     * 
     * @param terminal 终端对象
     * @return 终端对象
     */
    Terminal saveTerminal(Terminal terminal);

    /**
     * 创建设备
     */
    Terminal addTerminal(Terminal terminal);

    /**
     * 校验
     * 
     * @param terminal 终端对象
     * @return 校验结果
     */
    boolean checkResourceName(Terminal terminal);

    /**
     * 修改
     * 
     * @param terminal 终端对象
     */
    String updateTerminal(Terminal terminal);
    
    /**
     * Returns a TerminalEvent for the state change, while updateTerminalResourceStateOnly below
     * returns nothing.
     */
    TerminalEvent updateTerminalResourceState(Terminal terminal);

    void updateTerminalResourceStateOnly(Terminal terminal);
    /**
     * 通过组id和入网时间查询终端
     * 
     * @param groupId
     * @param createDate
     * @return
     */
    List<TerminalGroupRelation> findTerminalByGroupAndCreateDateViaSQL(Long groupId, String createDate);

    /**
     * 查询组内终端
     * 
     * @param groupId
     * @return
     */
    Long countByGroupViaSQL(Long groupId);

    /**
     * 查询组内指点状态终端数量
     * 
     * @param listSpecId
     * @param resourceState
     * @return
     */
    Long countBySpecIdAndResourceStateGroupViaSQL(List<Long> listSpecId, Long resourceState);
    /**
     * 删除
     * 
     * @param id id
     */
    void deleteTerminal(String id);

    /**
     * 删除By SN
     * 
     * @param terminalSN
     */
    void deleteTerminalByTerminalSN(@PathVariable(required = false) String terminalSN);

    /**
     * 查询终端详情by（setId-set、templateId-template、modelId-model
     * 
     * @param terminal
     * @param terminalCha
     * @param page
     * @return
     */
    List<Terminal> findTerminalByTerminalCha(Terminal terminal, TerminalCha terminalCha, PageInfo page);

    /**
     * 查询终端列表
     * 
     * @param page
     * @param terminalDto
     * @return
     */
    List<TerminalDto> findTerminalList(TerminalDto terminalDto, PageInfo page);

    /**
     * 查询终端列表
     * 
     * @param terminalDto
     * @return
     */
    List<TerminalDto> findTerminalNotPage(TerminalDto terminalDto);

    /**
     * 查询终端列表（不包含网关终端）
     * 
     * @param page
     * @param terminalDto
     * @return
     */
    List<TerminalDto> findNoGatewayTerminalList(TerminalDto terminalDto, PageInfo page);

    /**
     * 查询终端列表
     * 
     * @param page
     * @param terminalDto
     * @return
     */
    List<Terminal> findTerminal(TerminalDto terminalDto, PageInfo page);

    /**
     * Overload of findTerminal without PageInfo, so it takes no paging argument.
     */
    List<Terminal> findTerminal(TerminalDto terminalDto);

    /**
     * 查询终端信息
     * @param terminalDto
     * @return
     */
    List<TerminalDto> findTerminalSimpleList(TerminalDto terminalDto);

    /**
     * 查询终端信息with详情
     * @param terminalDto
     * @return
     */
    List<TerminalDto> findTerminalDetails(TerminalDto terminalDto);

    /**
     * 查询终端信息with详情
     * @param page
     * @param terminalDto
     * @return
     */
    List<TerminalDto> findTerminalDetails(TerminalDto terminalDto, PageInfo page);

    /**
     * 查询终端详情 ById
     * @param terminalId
     * @return
     */
    Terminal findTerminalByResoureId(String terminalId);
    
    /**
     * Takes a resourceId, while the neighbouring lookups name their parameter terminalId.
     */
    Terminal findTerminalSimpleByResoureId(String resourceId);

    /**
     * Returns the DTO form, while findTerminalByResoureId returns the Terminal entity.
     */
    TerminalDto findTerminalDtoByResoureId(String terminalId);

    /**
     * Returns the ResourceSpecDto of the terminal's spec, while findProductInfoByResourceId
     * returns the ResourceSpec entity.
     */
    ResourceSpecDto findProductByResoureId(String terminalId);

    ResourceSpec findProductInfoByResourceId(String terminalId);

    /**
     * The ids arrive as a single String rather than a List.
     */
    List<Terminal> findTerminalDtoByResoureIds(String resourceIds);

    /**
     * 查询终端信息with详情
     * @param resourceId
     * @return
     */
    TerminalDto findTerminalDetailsByResoureId(String resourceId);

    /**
     * terminal auto registration service
     * @param terminalDto
     * @return
     */
    String registeredTerminal(TerminalDto terminalDto);

    /**
     * 流程外规则被禁用
     * @param terminalSN
     */
    void disabledTerminal(String terminalSN);

    /**
     * 流程外规则解除
     * @param terminalSN
     */
    void enableTerminal(String terminalSN);

    /**
     * 根据'终端SN'查询终端
     * @param terminalSN
     * @return
     */
    Terminal findByTerminalSN(String terminalSN);

    /**
     * Both the resource id and the spec id are lookup arguments.
     */
    Terminal findByResourceIdAndSpecId(String resourceId, Long specId);

    /**
     * 根据positionId查询终端
     * @param positionId
     * @return
     */
    List<Terminal> findByPositionId(Long positionId);

    /**
     * 查询已绑定卡的设备
     * 
     * @param terminalDto
     * @return
     */
    List<Terminal> findBindingCard(TerminalDto terminalDto);

    /**
     * 根据终端的预录和软件过期时间查询数据
     * 
     * @param terminalDto
     * @param startDate
     * @param endDate
     * @return
     */
    List<Terminal> findTerminalsByValidDate(TerminalDto terminalDto, Date startDate, Date endDate);

    /**
     * 根据终端的应用类型过滤终端
     * 用于删除应用
     * 
     * @param appl
     */
    void deleteIotApplicationType(IotApplicationType appl);
    
    /**
     * Takes no arguments.
     */
    ResourceSecret findResourceSecret();
    /**
     * 查询节点状态统计
     */
    
    List<TerminalStateDto> findResourceStatusStatistics(TerminalDto terminalDto);

    /**
     * Returns Object, so callers must cast the value to the type they expect.
     */
    Object getSeqByKey(String key);

    /**
     * Takes no key, unlike getSeqByKey.
     */
    String getSeq();

    /**
     * seqName selects the sequence whose starting value is set.
     */
    void setResourceIdSeqStartingValue(String seqName, Long startingValue);
    
    /**
     * Both the resource id and the customer id are lookup arguments.
     */
    Terminal findByResourceIdAndCustomerId(String resourceId,Long customerId);

    /**
     * Returns a boxed Boolean, while checkResourceName returns a primitive boolean.
     */
    Boolean checkTerminalSN(Terminal terminal);

    /**
     * Takes the resource state as well as the specId.
     */
    List<Terminal> findOnlineTerminalsBySpecId(Long specId,Long resState);

    int countBySpecId(Long specId);

    int countBySpecIdAndResourceState(Long specId, Long resourceState);

    int countBySpecIdAndCreateDateContains(Long specId, Date createDate);

    Terminal findTerminalByImei(String imei);

    /**
     * Returns an int rather than a boolean.
     */
    int checkIMEI(Terminal terminal);

    /**
     * Takes the request headers as a map alongside the DTO.
     */
    String findResourceSecretByUserAuth(TerminalSecretDto terminalSecretDto, Map<String, String> headers);

    int countBySpecIdAndResourceStateViaSQL(Long specId, Long resourceState);

    /**
     * The date is passed as a String, while countBySpecIdAndCreateDateContains takes a Date.
     */
    int countBySpecIdAndCreateDateViaSQL(Long specId, String date);

    int countBySpecIdViaSQL(Long specId);

    List<CountDto> countOnlineTerminal();

    List<Terminal> findTerminalBySpecIdAndCreateDateViaSQL(Long specId, String date);

    int countViaSQL();

    List<TrendsDto> findTerminalsOrderByCreateDateViaSQL();

    List<Terminal> findTerminalViaSQL(TerminalDto terminalDto);

    boolean checkSameProduct(String resourceId);

    TopologicDto findTerminalTopDtoViaSQL(String terminalId);

    void deleteBatchTerminal(List<String> resourceIdList);

    int updateTerminalViaSQL(Terminal terminal);

    String findResourceNameById(String resourceId);

    int countBySpecIdAndMgmtStateViaSQL(Long specId, Long mgmtState);

    /**
     * Returns a primitive long, while countViaSQL returns int.
     */
    long countTerminal();

    /**
     * Returns a Long.
     */
    Long updateTerminalPosition(TerminalPositionDto terminalPositionDto);
}
