/*
 * Serves both as device search criteria and as list or detail output, so one object goes from
 * request to query and comes back with results filled in. As a Hibernate aliasToBean target, its
 * property names must match the column aliases of the native SQL results that fill it. Fields
 * split into filters only, shared filter and output fields, and detail-only data such as
 * relations, position and characteristics.
 */
package com.ai.bss.terminal.dto;

import com.ai.bss.terminal.model.TerminalCha;
import com.ai.bss.terminal.model.TerminalRelation;
import lombok.Data;

import java.util.List;

/**
 * @description: 设备查询条件及设备列表/详情输出（也作为原生SQL aliasToBean 的目标）
 */
@Data
public class TerminalDto {

    /* ---------- 查询条件 ---------- */

    /** 设备ID或设备名称 */
    private String resourceIdOrNa;

    /** 限定在这些设备ID内 */
    private List<String> resourceIdList;

    /** 排除这些设备ID */
    private List<String> notInResourceIdList;

    private String terminalSN;

    /** EC客户ID列表 */
    private Long[] customerIdList;

    /** 创建时间范围，格式 yyyy-MM-dd HH:mm:ss */
    private String startTime;

    /**
     * Upper bound of the creation-time window, in the same text format as startTime.
     */
    private String endTime;

    private Long iotAppTypeId;

    private String deviceModel;

    private String vendorCode;

    /* ---------- 查询条件与输出共用 ---------- */

    private String resourceId;

    private String resourceName;

    private String resourceSecret;

    private String imei;

    private Long specId;

    private String specName;

    private Long categoryId;

    private Long positionId;

    /** 产品类型 */
    private Long resSpecType;

    private String resSpecTypeDisplay;

    /** 设备状态，可为逗号分隔的多个值 */
    private String resourceState;

    private String resourceStateDisplay;

    /**
     * Lifecycle state as a value ID, with mgmtStateDisplay carrying its readable text.
     */
    private Long mgmtState;

    private String mgmtStateDisplay;

    /** 标签ID，逗号分隔 */
    private String labelIds;

    private String labelInfo;

    private String productKey;

    private String physicalProtocolCode;

    /** 创建时间（SQL 中格式化后的文本） */
    private String createDate;

    private String createDateStr;

    private Long childResCount;

    /** 是否为分享给当前用户的设备 */
    private String isGrantResource;

    private String iconUrl;

    private Integer unReadNum;

    /* ---------- 设备详情 ---------- */

    private String iotAppTypeName;

    private String vendorName;

    private String remarks;

    private String ip;

    private String port;

    private List<TerminalRelation> terminalRelationList;

    /**
     * Two fields of the same position type exist; positionInfo matches the same-named property on
     * Terminal.
     */
    private TerminalPositionDto terminalPositionDto;

    private TerminalPositionDto positionInfo;

    private List<TerminalCha> terminalChaList;

    private List<TerminalLabelRespDto> terminalLabelList;
}
