/*
 * Service layer for device ("terminal") records. It creates, updates, deletes and queries devices
 * through a JPA repository, Criteria specifications and hand-built native SQL. Writes validate the
 * serial number, IMEI and product spec, then save position, label and relation rows and copy
 * characteristic values up to parent devices. When an API subscriber is registered for the
 * device's spec under "uploadDevice", a write also publishes a Kafka message. Most list queries
 * take filters from a TerminalDto and add access clauses built from the session user's device and
 * org grants. New device IDs come from a Redis sequence through RedisCacheUtil, and state changes
 * record TerminalEvent rows and drive the LWM2M cache and observe calls.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.core.annotations.EnableReplicating;
import com.ai.abc.exception.BaseException;
import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.characteristic.spec.model.CharacteristicSpec;
import com.ai.bss.characteristic.spec.model.CharacteristicSpecRelation;
import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecRelationService;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecService;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.IotSecSessionUser;
import com.ai.bss.infrastructure.util.IotSessionManager;
import com.ai.bss.infrastructure.util.RedisCacheUtil;
import com.ai.bss.resource.spec.constant.ResourceConsts;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.resource.spec.dto.TrendsDto;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.model.ResourceSpecRelation;
import com.ai.bss.resource.spec.repository.ResourceSpecRepository;
import com.ai.bss.resource.spec.service.ResourceSpecRelationService;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.software.model.IotApplicationType;
import com.ai.bss.software.repository.IotApplicationTypeRepository;
import com.ai.bss.software.service.IotApplicationTypeService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.CountDto;
import com.ai.bss.terminal.dto.CreateTerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.dto.TerminalLabelRelaDto;
import com.ai.bss.terminal.dto.TerminalLabelRespDto;
import com.ai.bss.terminal.dto.TerminalPositionDto;
import com.ai.bss.terminal.dto.TerminalSecretDto;
import com.ai.bss.terminal.dto.TerminalStateDto;
import com.ai.bss.terminal.dto.TopologicDto;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.event.service.TerminalSubscribeService;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalCha;
import com.ai.bss.terminal.model.TerminalGroupRelation;
import com.ai.bss.terminal.model.TerminalPosition;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.repository.TerminalRepository;
import com.ai.bss.terminal.service.OpCustomerListService;
import com.ai.bss.terminal.service.TerminalLabelRelaService;
import com.ai.bss.terminal.service.TerminalLwm2mService;
import com.ai.bss.terminal.service.TerminalObserveProcessService;
import com.ai.bss.terminal.service.TerminalPositionService;
import com.ai.bss.terminal.service.TerminalRelationService;
import com.ai.bss.terminal.service.TerminalService;
import com.ai.bss.terminal.utils.KafkaPushUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.support.atomic.RedisAtomicLong;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring singleton bean, so the same instance serves every request. All state lives in the
 * injected collaborators and the database, apart from the resourceIdSeqCounter field further down,
 * which is reassigned on each getRedisResourceIdSeq call.
 */
@Service
public class TerminalServiceImpl implements TerminalService {
    private static final Logger log = LoggerFactory.getLogger(TerminalServiceImpl.class);
    
    public static final String LWM2M_TERMINAL_OBJECTS = "Lwm2mTerminalObjects";

    @Autowired
    TerminalRepository terminalRepository;

    @Autowired
    TerminalLwm2mService terminalLwm2mService;

    @Autowired
    ResourceSpecRepository resourceSpecRepository;

    @Autowired
    ResourceSpecService resourceSpecService;

    @Autowired
    ResourceSpecRelationService resourceSpecRelationService;

    @Autowired
    TerminalPositionService terminalPositionService;

    @Autowired
    IotApplicationTypeService iotApplicationTypeService;

    @Autowired
    IotApplicationTypeRepository iotApplicationTypeRepository;

    @Autowired
    OpCustomerListService opCustomerListService;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;

    @Autowired
    CharacteristicSpecService characteristicSpecService;
    
    @Autowired
    TerminalEventService terminalEventService;
    
    @Autowired
    TerminalLabelRelaService terminalLabelRelaService;

    /**
     * Shared JPA entity manager for every native query here. Each query is unwrapped to
     * Hibernate's SQLQuery so that addScalar can type the aliased columns and aliasToBean can fill
     * DTO setters by alias name.
     */
    @Autowired
    EntityManager entityManager;

    @Autowired
    TerminalObserveProcessService terminalObserveProcessService;

    @Autowired
    TerminalRelationService terminalRelationService;

    @Autowired
    CharacteristicSpecRelationService characteristicSpecRelationService;
    
    @Autowired
    TerminalSubscribeService terminalSubscribeService;
    
    /**
     * Broker list passed to KafkaPushUtil by the add, update and delete paths. When the property
     * is absent, the injected value is the literal text "Empty".
     */
    @Value("${kafka.producer.servers:Empty}")
    private String kafkaProducerServers;
    

    /**
     * 保存设备
     */
    @Override
    @Transactional
    public Terminal saveTerminal(Terminal terminal) {
        // Plain pass-through save. Unlike addTerminal, it sets no states, generates no ID and
        // checks no uniqueness, so the caller must supply a complete entity.
        return terminalRepository.save(terminal);
    }

    /**
     * 创建设备
     */
    @Override
    @Transactional
    public Terminal addTerminal(Terminal terminal) {

        // A failed session lookup is only logged, so creation continues without an operator. In
        // that case createOpId, orgId and opId stay as the caller sent them, because the block
        // that fills them runs only when a session user was found.
        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
        }
        if (terminal == null) {
            throw new BaseException("10013", "参数不得为空!");

        }
        if (StringUtils.isEmpty(terminal.getTerminalSN())) {
            throw new BaseException("10013", TerminalConsts.ESSENTIAL_TERMINALSN_ERROR);
        }
        if (StringUtils.isEmpty(terminal.getResourceName())) {
            throw new BaseException("10013", TerminalConsts.ESSENTIAL_TERMINALNAME_ERROR);
        }

        // Rejects a caller-supplied resourceId that is already stored. This check runs before ID
        // generation, so a generated ID is not checked here; findResourceSecret does its own
        // existence check for generated IDs.
        int countTerminal = terminalRepository.countByResourceId(terminal.getResourceId());
        // resourceId唯一
        if (countTerminal != 0) {
            throw new BaseException("10010", TerminalConsts.DUPLICATE_TERMINAL);
        }

        // 判断设备规格是否存在
        ResourceSpec resourceSpec =
                resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());
        // Raised whenever the spec lookup returns null, whatever the reason. The spec check must
        // pass before the SN check, because checkTerminalSN scopes uniqueness by specId.
        if (resourceSpec == null) {
            throw new BaseException("10010", "specId(产品ID)不能为空");
        }

        // 校验设备序列号是否唯一
        if (!checkTerminalSN(terminal)) {
            throw new BaseException("21103", ExceptionMsgConsts.duplicateParam("设备序列号"));
        }

        // IMEI uniqueness is global across specs. An empty IMEI always passes, so any number of
        // devices may have no IMEI.
        if (!checkTerminalImei(terminal)) {
            throw new BaseException("21103", ExceptionMsgConsts.duplicateParam("设备IMEI"));
        }

        // Incoming state fields are always overwritten: every new device starts registered,
        // offline and effective, whatever the request carried.
        terminal.setMgmtState(TerminalConsts.RESOURCE_STATUS_REGISTERED);
        terminal.setResourceState(TerminalConsts.RESOURCE_STATUS_OFFLINE);
        terminal.setDataStatus(TerminalConsts.DATA_STATUS_EFFECTIVE);

        // 设备ID
        if (terminal.getResourceId() == null) {
            // Only the generated ID is kept from findResourceSecret; the random secret created
            // with it is not copied onto the terminal here.
            terminal.setResourceId((findResourceSecret().getResourceId()));
        }

        // StringUtils.isEmpty on a DTO object is true only for null, so this is a null test. Both
        // branches save a position row, so a created device always gets a positionId. When no
        // position is given, the row holds "0" longitude, latitude and height.
        if (!StringUtils.isEmpty(terminal.getPositionInfo())) {
            TerminalPosition terminalPosition = new TerminalPosition();
            TerminalPositionDto terminalPositionDto = terminal.getPositionInfo();
            terminalPosition.setLongitude(terminalPositionDto.getLongitude());
            terminalPosition.setLatitude(terminalPositionDto.getLatitude());
            terminalPosition.setHeight(terminalPositionDto.getHeight());
            terminalPosition.setProvince(terminalPositionDto.getProvince());
            terminalPosition = terminalPositionService.saveTerminalPosition(terminalPosition);
            terminal.setPositionId(terminalPosition.getPositionId());
        } else {
            TerminalPosition terminalPosition = new TerminalPosition();
            terminalPosition.setLongitude("0");
            terminalPosition.setLatitude("0");
            terminalPosition.setHeight("0");
            terminalPosition = terminalPositionService.saveTerminalPosition(terminalPosition);
            terminal.setPositionId(terminalPosition.getPositionId());
        }

        // 操作人、操作组织Id
        if (iotSecSessionUser != null) {
            terminal.setCreateOpId(iotSecSessionUser.getUserId());
            terminal.setOrgId(iotSecSessionUser.getOrgId());
            terminal.setOpId(iotSecSessionUser.getUserId());
        }

        // The relation list and labelIds are read from the request object before the save. Both
        // are applied afterwards using the resourceId of the saved result.
        List<TerminalRelation> terminalRelationList = terminal.getTerminalRelationList();
        String labelIds = terminal.getLabelIds();
        Terminal terminalResult = terminalRepository.save(terminal);

        // Labels are linked only after the save, because the relation DTO needs the final
        // resourceId. A comma-separated labelIds string is handed over unchanged to the label
        // service.
        if (!StringUtils.isEmpty(labelIds)) {
            CreateTerminalLabelRelaDto terminalLabelRelation = new CreateTerminalLabelRelaDto();
            terminalLabelRelation.setTerminalIds(terminalResult.getResourceId());
            terminalLabelRelation.setLabelIds(labelIds);
            this.terminalLabelRelaService.createTerminalLabelRelation(terminalLabelRelation);
        }

        // Copying values to parent devices is best effort. Any exception is logged without its
        // message, and creation carries on.
        try {
            updateMastTerminalByChildTerminal(terminalResult);
        } catch (Exception e) {
            log.error("同步主设备属性值异常");
        }

        // Every supplied relation is forced to have this device as its parent and the compose
        // relation type, whatever the request said. If the save fails, the error is logged and the
        // returned terminal keeps no relation list.
        try {
            if (terminalRelationList != null) {
                for (TerminalRelation terminalRelation : terminalRelationList) {
                    terminalRelation.setResourceId(terminalResult.getResourceId());
                    terminalRelation.setTerminalRelType(TerminalConsts.TERMINAL_RELA_TYPE_COMPOSE);
                }
                terminalRelationService.saveTerminalRelation(terminalRelationList);
                terminalResult.setTerminalRelationList(terminalRelationList);
            }
        } catch (Exception e) {
            log.error("保存设备关联关系失败" + e.getMessage());
        }

        // Subscribers are looked up by specId as text plus the fixed API name "uploadDevice". The
        // Kafka push happens only when at least one subscriber exists.
        ArrayList<APISubscriber> listSubscriber = terminalSubscribeService
                .findByParamsAndApiName(String.valueOf(terminal.getSpecId()), 
                        "uploadDevice");

        if (listSubscriber != null && listSubscriber.size() > 0) {

            JSONObject param = new JSONObject();

            param.put("data", terminalResult);
            param.put("action", TerminalConsts.TERMINAL_PUSH_KAFKA_ACTION_ADD);
            param.put("resourceId", terminalResult.getResourceId());
            param.put("eventSpecId", "uploadDevice");
            param.put("resourceSpecId", terminalResult.getSpecId());
            

            // The message key is the resourceId. Add, modify and delete all go to the same topic
            // and differ only in the "action" field, so consumers must branch on it.
            KafkaPushUtil.sendForKafka(terminalResult.getResourceId(), kafkaProducerServers, 
                    TerminalConsts.TERMINAL_PUSH_KAFKA_TOPIC, param.toJSONString());
        }

        return terminalResult;
    }
    
    

    /**
     * Returns true when a clashing name exists, which is the opposite sense to checkTerminalSN
     * (true means unique). The scope is the same spec and customer, and the name is trimmed first.
     * On update, the device's own row is excluded via ResourceIdNot. A null terminal yields false.
     */
    @Override
    public boolean checkResourceName(Terminal terminal) {
        List<Terminal> terminalList = null;
        if (terminal != null) {
            if (terminal.getResourceId() == null) {
                terminalList = terminalRepository.findBySpecIdAndCustomerIdAndResourceName(
                        terminal.getSpecId(), terminal.getCustomerId(), terminal.getResourceName().trim());
            } else {
                terminalList = terminalRepository.findBySpecIdAndCustomerIdAndResourceNameAndResourceIdNot(
                        terminal.getSpecId(), terminal.getCustomerId(), terminal.getResourceName().trim(), 
                        terminal.getResourceId());
            }
        }
        // 存在重名设备时为true
        if (terminalList == null || terminalList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * 更新设备
     */
    @Override
    @Transactional
    public String updateTerminal(Terminal terminal) {

        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
        }
        if (StringUtils.isEmpty(terminal.getResourceId())) {
            return ExceptionMsgConsts.paramNotNull("设备ID");
        }

        if (StringUtils.isEmpty(terminal.getResourceName())) {
            return TerminalConsts.ESSENTIAL_TERMINALNAME_ERROR;
        }

        if (StringUtils.isEmpty(terminal.getTerminalSN())) {
            return TerminalConsts.ESSENTIAL_TERMINALSN_ERROR;
        }

        // 校验设备序列号是否唯一
        if (!checkTerminalSN(terminal)) {
            throw new BaseException("21103", ExceptionMsgConsts.duplicateParam("设备序列号"));
        }
        // findTerminalByResoureId only returns effective devices and throws code 21101 when the
        // device or its spec is missing. It also attaches display metadata to the characteristics
        // and relations of the loaded entity.
        Terminal terminalOld = findTerminalByResoureId(terminal.getResourceId());
        if (terminalOld != null) {

            // Only these identity fields are copied from the request. Management and online state,
            // IMEI and data status keep their stored values. The specId may change here, but the
            // SN check above ran against the new specId.
            terminalOld.setResourceName(terminal.getResourceName());
            terminalOld.setCustomerId(terminal.getCustomerId());
            terminalOld.setSpecId(terminal.getSpecId());
            terminalOld.setTerminalSN(terminal.getTerminalSN());
            terminalOld.setRemarks(terminal.getRemarks());


            // The stored characteristic list is rebuilt only when the request carries a non-empty
            // one. For a characteristic whose spec has linked relations, the stored value is kept
            // and the request value ignored. getOrDefault falls back to the request value when
            // none is stored. Example: request chas {5, 6}, where spec 5 has relations and 5 is
            // stored → stored 5 and request 6. Stored chas absent from the request are dropped.
            if (terminal.getTerminalChaList() != null && terminal.getTerminalChaList().size() != 0) {
                // 修改属性值
                Map<Long, TerminalCha> oldTerminalCharMap = new HashMap<Long, TerminalCha>();
                for (TerminalCha oldTerminalCha : terminalOld.getTerminalChaList()) {
                    oldTerminalCharMap.put(oldTerminalCha.getChaSpecId(), oldTerminalCha);
                }
                List<CharacteristicSpecRelation> characteristicSpecRelationList = null;
                List<TerminalCha> newTerminalCha = new ArrayList<TerminalCha>();

                for (TerminalCha terminalCha : terminal.getTerminalChaList()) {
                    characteristicSpecRelationList = characteristicSpecRelationService
                            .findCharacteristicSpecRelations(terminalCha.getChaSpecId());
                    if (characteristicSpecRelationList != null && characteristicSpecRelationList.size() != 0) {
                        terminalCha = oldTerminalCharMap.getOrDefault(terminalCha.getChaSpecId(), terminalCha);
                    }
                    newTerminalCha.add(terminalCha);
                }
                // The managed list is cleared and refilled in place instead of being replaced with
                // a new list object.
                terminalOld.getTerminalChaList().clear();
                terminalOld.getTerminalChaList().addAll(newTerminalCha);
            }

            // IP and port are updated together and only when an IP is sent. A port without an IP
            // is ignored.
            if (!StringUtils.isEmpty(terminal.getIp())) {
                terminalOld.setIp(terminal.getIp());
                terminalOld.setPort(terminal.getPort());
            }

            // An existing position row is reused when the device has one; otherwise a new row is
            // created and linked. Height is not copied on update, unlike in addTerminal, so a
            // stored height stays as it was.
            TerminalPosition position = new TerminalPosition();
            if (terminal.getPositionInfo() != null) {
                TerminalPositionDto terminalPositionDto = terminal.getPositionInfo();
                if (terminalOld.getPositionId() != null) {
                    position = terminalPositionService.findByPositionId(terminalOld.getPositionId());
                }
                position.setLongitude(terminalPositionDto.getLongitude());
                position.setLatitude(terminalPositionDto.getLatitude());
                position.setProvince(terminalPositionDto.getProvince());
                position = terminalPositionService.saveTerminalPosition(position);
                terminalOld.setPositionId(position.getPositionId());
            }

            // 操作人
            if (iotSecSessionUser != null) {
                terminalOld.setOpId(iotSecSessionUser.getUserId());
            }
            // The device must be saved before the labels are replaced, because the label calls use
            // its resourceId. Existing labels are always deleted, so a request without labelIds
            // leaves the device with no labels.
            Terminal terminalResult = terminalRepository.save(terminalOld);
            // 先删后加
            this.terminalLabelRelaService
                    .deleteTerminalLabelRelationByTerminalId(terminalResult.getResourceId());

            String labelIds = terminal.getLabelIds();
            if (!StringUtils.isEmpty(labelIds)) {
                CreateTerminalLabelRelaDto terminalLabelRelation = new CreateTerminalLabelRelaDto();
                terminalLabelRelation.setTerminalIds(terminalResult.getResourceId());
                terminalLabelRelation.setLabelIds(labelIds);
                this.terminalLabelRelaService.createTerminalLabelRelation(terminalLabelRelation);
            }

            try {
                updateMastTerminalByChildTerminal(terminalResult);
            } catch (Exception e) {
                log.error("同步主设备属性值异常");
            }

            // Relations are only ever added. A request pair already stored for this parent and
            // child is skipped, and stored relations missing from the request are not removed.
            // Errors are logged with their message and do not stop the update.
            try {
                List<TerminalRelation> terminalRelationList = terminal.getTerminalRelationList();
                List<TerminalRelation> terminalRelationListNew = new ArrayList<TerminalRelation>();
                List<TerminalRelation> terminalRelationListOld = null;
                if (terminalRelationList != null) {
                    for (TerminalRelation terminalRelation : terminalRelationList) {
                        terminalRelation.setResourceId(terminalResult.getResourceId());
                        terminalRelationListOld = terminalRelationService
                                .findTerminalRelationByResourceIdAndRelResourceId(
                                        terminalRelation.getResourceId(), terminalRelation.getRelResourceId());
                        if (terminalRelationListOld == null || terminalRelationListOld.size() == 0) {
                            terminalRelation.setTerminalRelType(TerminalConsts.TERMINAL_RELA_TYPE_COMPOSE);
                            terminalRelationListNew.add(terminalRelation);
                        }

                    }
                }
                if (!terminalRelationListNew.isEmpty()) {
                    terminalRelationService.saveTerminalRelation(terminalRelationListNew);
                }
            } catch (Exception e) {
                log.error("保存设备关联关系失败" + e.getMessage());
            }

            // Same subscriber lookup as addTerminal, but published with the modify action and the
            // saved entity as data.
            ArrayList<APISubscriber> listSubscriber = terminalSubscribeService
                    .findByParamsAndApiName(String.valueOf(terminal.getSpecId()), 
                            "uploadDevice");

            if (listSubscriber != null && listSubscriber.size() > 0) {

                JSONObject param = new JSONObject();

                param.put("data", terminalResult);
                param.put("action", TerminalConsts.TERMINAL_PUSH_KAFKA_ACTION_MODIFY);
                param.put("resourceId", terminalResult.getResourceId());
                param.put("eventSpecId", "uploadDevice");
                param.put("resourceSpecId", terminalResult.getSpecId());
                

                KafkaPushUtil.sendForKafka(terminalResult.getResourceId(), kafkaProducerServers, 
                        TerminalConsts.TERMINAL_PUSH_KAFKA_TOPIC, param.toJSONString());
            }

            return "";
        } else {
            // Reached only when the lookup returns null. In that case a "does not exist" message
            // string is returned instead of an exception.
            return ExceptionMsgConsts.paramNotExist("设备");
        }
    }


    /**
     * 将子设备的属性变更同步到主设备中
     */
    private void updateMastTerminalByChildTerminal(Terminal childTerminal) {

        // 查询主设备
        List<Terminal> mastTerminalList = this.terminalRelationService
                .findUpTerminalByRelTermianlId(childTerminal.getResourceId());
        if (mastTerminalList == null || mastTerminalList.size() == 0) {
            return;
        }
        List<TerminalCha> childTerminalChrList = childTerminal.getTerminalChaList();
        if (childTerminalChrList == null || childTerminalChrList.size() == 0) {
            return;
        }
        // 设备与设备的属性自动传递关系
        CharacteristicSpecRelation characteristicSpecRelation = null;
        for (Terminal mastTerminal : mastTerminalList) {
            // Throws when a parent is no longer effective. Both callers wrap this method in
            // try/catch, so such a parent stops the propagation without failing the write.
            Terminal mastTerminalOld = this.findTerminalByResoureId(mastTerminal.getResourceId());
            if (mastTerminalOld.getTerminalChaList() != null
                    && mastTerminalOld.getTerminalChaList().size() != 0) {
                for (TerminalCha mastTerminalChar : mastTerminalOld.getTerminalChaList()) {
                    for (TerminalCha childTerminalCha : childTerminalChrList) {
                        log.debug("findByCharSpecIdAndRelCharSpecId : " + mastTerminalChar.getChaSpecId() + "  "
                                + childTerminalCha.getChaSpecId());
                        characteristicSpecRelation = characteristicSpecRelationService
                                .findByCharSpecIdAndRelCharSpecId(mastTerminalChar.getChaSpecId(),
                                        childTerminalCha.getChaSpecId());
                        if (characteristicSpecRelation != null) {
                            mastTerminalChar.setValue(childTerminalCha.getValue());
                        }
                    }
                }
                this.terminalRepository.save(mastTerminalOld);
            }
        }


    }

    /**
     * 更新设备状态
     */
    @Override
    @Transactional
    public void updateTerminalResourceStateOnly(Terminal terminal) {
        // Lighter variant of updateTerminalResourceState: no lock check, no event record and no
        // LWM2M cache work. Either resourceId or IMEI must be present, plus the new state.
        if (StringUtils.isEmpty(terminal.getResourceId()) && StringUtils.isEmpty(terminal.getImei())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID或IMEI"));
        }

        if (StringUtils.isEmpty(terminal.getResourceState())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备状态"));
        }

        Terminal terminalOld = null;
        // Looks up by resourceId first, without filtering on data status. On a miss it falls back
        // to IMEI. If resourceId was given but not found and the IMEI is empty, findTerminalByImei
        // throws its invalid-parameter error instead of the not-exist error.
        if (!StringUtils.isEmpty(terminal.getResourceId())) {
            terminalOld = findTerminalSimpleByResoureId(terminal.getResourceId());
        }

        // resourceId 没查到 用imei再查一边
        if (terminalOld == null) {
            terminalOld = findTerminalByImei(terminal.getImei());
            if (terminalOld == null) {
                throw new BaseException(ExceptionMsgConsts.paramNotExist("设备ID或IMEI"));
            }
        }

        terminalOld.setResourceState(terminal.getResourceState());
        terminalRepository.save(terminalOld);
    }

    /**
     * 更新设备状态
     */
    @Override
    @Transactional
    public TerminalEvent updateTerminalResourceState(Terminal terminal) {

        if (StringUtils.isEmpty(terminal.getResourceId()) && StringUtils.isEmpty(terminal.getImei())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备ID或IMEI"));
        }

        if (StringUtils.isEmpty(terminal.getResourceState())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备状态"));
        }

        Terminal terminalOld = null;
        if (!StringUtils.isEmpty(terminal.getResourceId())) {
            terminalOld = findTerminalSimpleByResoureId(terminal.getResourceId());
        }

        // resourceId 没查到 用imei再查一边
        if (terminalOld == null) {
            terminalOld = findTerminalByImei(terminal.getImei());
            if (terminalOld == null) {
                throw new BaseException(ExceptionMsgConsts.paramNotExist("设备ID或IMEI"));
            }
        }

        // 锁定的设备不做上下线
        if (TerminalConsts.RESOURCE_STATUS_LOCK.equals(terminalOld.getResourceState())) {
            return null;
        }

        terminalOld.setResourceState(terminal.getResourceState());
        terminalRepository.save(terminalOld);



        TerminalEvent terminalEvent = new TerminalEvent();

        try {
            ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminalOld.getSpecId());
            // The display value is looked up from the incoming state ID. Its text, compared with
            // the online and offline constants, selects the event topic. Any other state saves an
            // event with no topic set.
            CharacteristicSpecValue characteristicSpecValue =
                    characteristicSpecValueService.acquireCharacteristicSpecValue(terminal.getResourceState());
            terminalEvent.setResourceId(terminalOld.getResourceId());
            terminalEvent.setResourceName(terminalOld.getResourceName());
            terminalEvent.setImei(terminalOld.getImei());
            terminalEvent.setResourceSpecId(String.valueOf(terminalOld.getSpecId()));

            if (characteristicSpecValue != null && characteristicSpecValue.getDisplayValue().equals(TerminalConsts.RESOURCE_STATUS_ONLIN_STR)) {
                terminalEvent.setMessageTopic("uploadOnline");
                // For an LWM2M device going online, the object cache is built first and then
                // observation starts. A cache failure is only logged, so observe still runs. An
                // observe failure jumps to the outer catch, and then the event is not saved.
                if (resourceSpec.getPhysicalProtocol().equals(ResourceConsts.PHYSICAL_PROTOCOL_LWM2M)) {
                    try {
                        // 初始化LWM2M设备资源 缓存
                        terminalLwm2mService.getLwm2mTerminalOjbectsCache(terminalOld.getResourceId());
                    } catch (Exception e) {
                        log.error("初始化LWM2M设备资源 缓存 异常 "+e.getMessage());
                    }
                    terminalObserveProcessService.observeTerminal(terminalOld.getResourceId(), terminalOld.getImei());
                }
            } else if (characteristicSpecValue != null && characteristicSpecValue.getDisplayValue().equals(TerminalConsts.RESOURCE_STATUS_OFFLINE_STR)) {
                terminalEvent.setMessageTopic("uploadOffline");
                // 清除 LWM2M 设备资源实例缓存
                terminalLwm2mService.clearLwm2mTerminalOjbectsCache(terminalOld.getResourceId());

            }

            terminalEvent.setDetailInfo(characteristicSpecValue == null ? "" : characteristicSpecValue.getDisplayValue());
            // 子设备主动上送
            terminalEvent.setChildTerminalUpload(false);
            terminalEventService.saveTerminalEvent(terminalEvent);
        } catch (Exception e) {
            log.error("记录设备状态事件异常");
        }
        // The event object is returned even when its save failed, carrying whatever fields were
        // set before the exception.
        return terminalEvent;


    }


	/**
	 * Returns relation rows for the group and its direct subgroups (UP_GROUP_ID one level up) that
	 * were created on the same calendar day as createDate. TO_DAYS compares whole days and the
	 * date string is bound as a parameter. Only terminalGroupId is filled on each
	 * TerminalGroupRelation.
	 */
	@Override
	public List<TerminalGroupRelation> findTerminalByGroupAndCreateDateViaSQL(Long groupId, String createDate) {
		CheckSqlInjection.checkObject(createDate);
		StringBuilder sqlValue = new StringBuilder();
		sqlValue.append("select t2.TERMINAL_GROUP_ID terminalGroupId ");
		
		StringBuilder sqlFrom = new StringBuilder();
		sqlFrom.append(" from res_terminal_group_rel t2 ")
		.append(" left join res_group t1 on t1.GROUP_ID = t2.GROUP_ID ");
		
		StringBuilder sqlParam = new StringBuilder();
		// groupId is a Long concatenated into the text. The WHERE clause on t1 drops rows with no
		// matching group, so the left join returns only matched rows.
		sqlParam.append(" where (t1.GROUP_ID = ").append(groupId)
		.append(" or t1.UP_GROUP_ID = ").append(groupId).append(")")
		.append(" and TO_DAYS (t2.CREATE_DATE) = TO_DAYS (:createDate)");

		String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
		Query query = entityManager.createNativeQuery(sqlStr);
		
		query.setParameter("createDate", createDate);
		query.unwrap(SQLQuery.class)
		.addScalar("terminalGroupId", StandardBasicTypes.LONG)
		.setResultTransformer(Transformers.aliasToBean(TerminalGroupRelation.class));
		return query.getResultList();
	}
	
	/**
	 * Counts relation rows in the group or its direct subgroups, with no date limit. count(1) is
	 * aliased "cou" and typed as Long so that the cast on return holds.
	 */
	@Override
	public Long countByGroupViaSQL(Long groupId) {
		StringBuilder sqlValue = new StringBuilder();
		sqlValue.append("select count(1) cou ");		
		StringBuilder sqlFrom = new StringBuilder();
		sqlFrom.append(" from res_terminal_group_rel t2 ")
		.append(" left join res_group t1 on t1.GROUP_ID = t2.GROUP_ID ");
		
		StringBuilder sqlParam = new StringBuilder();
		sqlParam.append(" where (t1.GROUP_ID = ").append(groupId)
		.append(" or t1.UP_GROUP_ID = ").append(groupId).append(")");

		String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
		Query query = entityManager.createNativeQuery(sqlStr);
		query.unwrap(SQLQuery.class)
		.addScalar("cou", StandardBasicTypes.LONG);
		return (Long) query.getSingleResult();
	}
    
    @Override
	public Long countBySpecIdAndResourceStateGroupViaSQL(List<Long> specIds, Long resourceState) {
    	// A null or empty spec list is rejected before the repository query runs.
    	if(CollectionUtils.isEmpty(specIds)){
    		throw new BaseException("分组查询设备id为空");
    	}
		return terminalRepository.countBySpecIdAndResourceStateViaSQL(specIds, resourceState);
	}
    

    /**
     * 删除设备&子设备状态
     */
    @Override
    @Transactional
    public void deleteTerminal(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }

        Terminal terminal = terminalRepository.findByResourceId(resourceId);
        if (terminal == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotExist("设备ID"));
        } else {
            if (!opCustomerListService.customerHasPermissions(terminal.getCustomerId())) {
                throw new BaseException("21102", ExceptionMsgConsts.paramNotPermissions("设备"));
            }
            // 删除设备 & 子设备
            if (terminal.getResourceId() != null) {
                Long resStatus = terminal.getMgmtState();
                // 注册、已停用可以删除
                if (resStatus.equals(TerminalConsts.RESOURCE_STATUS_REGISTERED)
                        || resStatus.equals(TerminalConsts.RESOURCE_STATUS_DISABLE)) {
                    // The logical-delete flag is set on the in-memory entity just before the
                    // physical delete, so the Kafka payload below carries the invalid data status.
                    terminal.setDataStatus(TerminalConsts.DATA_STATUS_INVALID);

                    // 判断该设备有没有子设备
                    TerminalRelation terminalRelation = new TerminalRelation();
                    terminalRelation.setResourceId(terminal.getResourceId());
                    List<TerminalRelation> terminalRelationList =
                            terminalRelationService.findTerminalRelations(terminalRelation);
                    if (terminalRelationList != null && terminalRelationList.size() != 0) {
                        throw new BaseException("23001", "该设备关联了子设备，请先解除子设备关联关系！");
                    }
                    // 解除子设备关联
                    terminalRelation = new TerminalRelation();
                    terminalRelation.setResourceId(terminal.getResourceId());
                    List<TerminalRelation> relTerminalRelationList =
                            terminalRelationService.findUpTerminalRelations(terminalRelation);

                    if (relTerminalRelationList != null && relTerminalRelationList.size() != 0) {
                        terminalRelationService.deleteTerminalRelations(relTerminalRelationList);
                    }
                    terminalRepository.delete(terminal);
                } else {
                    throw new BaseException("21104", "只有注册或停用状态的设备才能删除！");
                }
            }
        }


        // The Kafka message is sent after the delete, using the detached entity and the resourceId
        // that was passed in.
        ArrayList<APISubscriber> listSubscriber = terminalSubscribeService
                .findByParamsAndApiName(String.valueOf(terminal.getSpecId()), 
                        "uploadDevice");

        if (listSubscriber != null && listSubscriber.size() > 0) {

            JSONObject param = new JSONObject();

            param.put("data", terminal);
            param.put("action", TerminalConsts.TERMINAL_PUSH_KAFKA_ACTION_DELETE);
            param.put("resourceId", resourceId);
            param.put("eventSpecId", "uploadDevice");
            param.put("resourceSpecId", terminal.getSpecId());


            KafkaPushUtil.sendForKafka(resourceId, kafkaProducerServers, 
                    TerminalConsts.TERMINAL_PUSH_KAFKA_TOPIC, param.toJSONString());
        }

    }

    /**
     * 根据设备序列号删除设备
     */
    @Override
    @Transactional
    public void deleteTerminalByTerminalSN(String terminalSN) {

        if (StringUtils.isEmpty(terminalSN)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }

        TerminalDto terminalInfo = new TerminalDto();
        terminalInfo.setTerminalSN(terminalSN);
        List<TerminalDto> terminalList = findTerminalList(terminalInfo, null);

        if (terminalList != null) {
            for (TerminalDto terminal : terminalList) {
                terminalRepository.deleteById(terminal.getResourceId());
            }
        } else {
            throw new BaseException(ExceptionMsgConsts.paramNotExist("设备序列号"));
        }
    }

    /**
     * The join on terminalChaList adds no filter of its own. The only predicate is an exact IMEI
     * match, applied when terminal and its IMEI are non-null. page must be non-null, and results
     * come newest first.
     */
    @Override
    public List<Terminal> findTerminalByTerminalCha(Terminal terminal, TerminalCha terminalCha, PageInfo page) {

        Specification<Terminal> specification = new Specification<Terminal>() {
            @Override
            public Predicate toPredicate(Root<Terminal> root, CriteriaQuery<?> criteriaQuery,
                    CriteriaBuilder criteriaBuilder) {
                root.join("terminalChaList", JoinType.LEFT);
                List<Predicate> list = new ArrayList<Predicate>();

                if (terminal != null) {
                    if (terminal.getImei() != null) {
                        list.add(criteriaBuilder.equal(root.get("imei"), terminal.getImei()));
                    }
                }

                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        Pageable pageable = new PageRequest(page.getPageNumber(), page.getPageSize(), sort);
        Page<Terminal> terminalPage = terminalRepository.findAll(specification, pageable);

        return terminalPage.getContent();

    }

    /**
     * 根据设备id 查询设备信息列表
     */
    @Override
    public List<Terminal> findTerminalDtoByResoureIds(String resourceIds) {

        if (StringUtils.isEmpty(resourceIds)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        // The IDs are split on commas without trimming, so "1, 2" looks for "1" and " 2". No
        // data-status filter is applied.
        String[] resourceIdArr = resourceIds.split(",");

        return terminalRepository.findByResourceIdIn(resourceIdArr);
    }


    /**
     * 根据条件查询设备列表
     */
    @Override
    public List<TerminalDto> findTerminalList(TerminalDto terminalInfo, PageInfo pageInfo) {

        // The DTO is checked before any of its values reach the SQL. A missing session throws
        // here, so this query cannot run outside a user session.
        CheckSqlInjection.checkObject(terminalInfo);
        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }

        StringBuilder sqlValue = new StringBuilder();
        // Every alias must match a TerminalDto property and also be registered in the addScalar
        // chain below, or aliasToBean cannot map it. childResCount counts relations where this
        // device is the parent and the relation type is the fixed code shown.
        sqlValue.append("select t.RESOURCE_ID resourceId,t.resource_name resourceName,t.resource_secret resourceSecret,"
                + "r.PRODUCT_KEY productKey,s.SPEC_NAME specName,r.SPEC_ID specId,"
                + "r.CATEGORY_ID categoryId,t.MGMT_STATE mgmtState,mv.DISPLAY_VALUE mgmtStateDisplay," 
                + "t.imei, t.RES_STATE resourceState,rv.DISPLAY_VALUE resourceStateDisplay,pv.CODE physicalProtocolCode "
                + ",t.POSITION_ID  positionId,"
                + "pv.DISPLAY_VALUE physicalProtocolDisplay," 
                + "t.CREATE_DATE createDate,"
                + "t.CREATE_DATE createDateStr,"
                + "r.RES_SPEC_TYPE resSpecType,"
                + "tv.DISPLAY_VALUE resSpecTypeDisplay,"
                + "(select count(1) from res_terminal_rela where RESOURCE_ID "
                + " = t.RESOURCE_ID and TERMINAL_RELA_TYPE = '2') childResCount ,rtl.labelInfo ,"
                + "rtl.labelIds ");

        StringBuilder sqlFrom = new StringBuilder();
        // The four joins to rb_cha_spec_val translate management state, online state, physical
        // protocol and spec type IDs into display text and codes.
        sqlFrom.append(" from res_terminal t "
                + "left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID "
                + "left join cb_spec s on r.SPEC_ID = s.SPEC_ID "
                + "left join rb_cha_spec_val mv on t.MGMT_STATE = mv.CHA_SPEC_VAL_ID "
                + "left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID "
                + "left join rb_cha_spec_val pv on r.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID "
                + "left join rb_cha_spec_val tv on tv.CHA_SPEC_VAL_ID = r.RES_SPEC_TYPE ");

        // When labels are requested, an inner join keeps only devices that have at least one of
        // them. Otherwise a left join keeps unlabelled devices with null label columns.
        if (!StringUtils.isEmpty(terminalInfo.getLabelIds())) {
            sqlFrom.append("inner join ");
        }else {
            sqlFrom.append("left join ");
        }
        
        // The subquery groups label rows per terminal with GROUP_CONCAT, pairing each label as
        // name&color. When filtering by label, only the matching labels are aggregated, but those
        // columns are overwritten after the fetch anyway.
        sqlFrom.append("(select rtlr.TERMINAL_ID , GROUP_CONCAT(  rl"
                + ".LABEL_ID ) as labelIds, GROUP_CONCAT( rl.LABEL_INFO )"
                + " as labelInfo from res_terminal_label_rel rtlr "
                + "left join (select LABEL_ID,CONCAT(LABEL_NAME,'&',STYLE_COLOR) "
                + "LABEL_INFO  FROM res_label) rl on rl.LABEL_ID = rtlr.LABEL_ID where 1=1 ");
        
        // Each filter adds its placeholder to the SQL and its value to this map together.
        // setQueryParameters binds every map entry, so both must stay in step.
        Map<String, Object> params = new HashMap<String, Object>();
        if (!StringUtils.isEmpty(terminalInfo.getLabelIds())) {
            String labelIds = terminalInfo.getLabelIds();
            String[] labelIdArr = labelIds.split(",");
            params.put("labelIds", Arrays.asList(labelIdArr));
            sqlFrom.append(" and rtlr.LABEL_ID in ( :labelIds )");
        }
        
        sqlFrom.append("group by rtlr .TERMINAL_ID ) rtl on rtl.terminal_id = t.RESOURCE_ID ");

        StringBuilder sqlParam = new StringBuilder();
        sqlParam.append(" where 1=1  ");
        
        // 名字或者id搜索
        if (!StringUtils.isEmpty(terminalInfo.getResourceIdOrNa())) {
            sqlParam.append(" and  (t.RESOURCE_ID = :resourceIdOrNa");
            sqlParam.append(" or t.resource_name like :resourceNameLike ) ")
            ;
            params.put("resourceIdOrNa", terminalInfo.getResourceIdOrNa());
            params.put("resourceNameLike", "%" + terminalInfo.getResourceIdOrNa() + "%");
        }
        if (terminalInfo != null) {

            if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0) {
                params.put("resourceIdList", terminalInfo.getResourceIdList());
                sqlParam.append(" and t.RESOURCE_ID  in ( :resourceIdList )");
            }


            if (terminalInfo.getNotInResourceIdList() != null && terminalInfo.getNotInResourceIdList().size() != 0) {
                params.put("notInResourceIdList", terminalInfo.getNotInResourceIdList());
                sqlParam.append(" and t.RESOURCE_ID not in ( :notInResourceIdList )");
            }

            if (!StringUtils.isEmpty(terminalInfo.getResourceId())) {
                sqlParam.append(" and  (t.RESOURCE_ID = :resourceId)");
                params.put("resourceId", terminalInfo.getResourceId());
            }

            if (!StringUtils.isEmpty(terminalInfo.getResSpecType())) {
                sqlParam.append(" and  (r.RES_SPEC_TYPE = :resSpecType)");
                params.put("resSpecType", terminalInfo.getResSpecType());
            }

            if (!StringUtils.isEmpty(terminalInfo.getTerminalSN())) {
                sqlParam.append(" and  (t.TERMINAL_SN = :terminalSN)");
                params.put("terminalSN", terminalInfo.getTerminalSN());
            }

            if (!StringUtils.isEmpty(terminalInfo.getImei())) {
                sqlParam.append(" and  (t.IMEI = :imei)");
                params.put("imei", terminalInfo.getImei());
            }

            if (terminalInfo.getCategoryId() != null) {
                sqlParam.append(" and  (r.CATEGORY_ID = :categoryId)");
                params.put("categoryId", terminalInfo.getCategoryId());
            }
            if (!StringUtils.isEmpty(terminalInfo.getMgmtState())) {
                sqlParam.append(" and t.MGMT_STATE  = :mgmtState");
                params.put("mgmtState", terminalInfo.getMgmtState());
            }

            if (!StringUtils.isEmpty(terminalInfo.getResourceState())) {
                sqlParam.append(" and t.RES_STATE  = :resourceState");
                params.put("resourceState", terminalInfo.getResourceState());
            }
            if (!StringUtils.isEmpty(terminalInfo.getSpecId())) {
                sqlParam.append(" and t.SPEC_ID  = :specId");
                params.put("specId", terminalInfo.getSpecId());
            }

        }

        // Applies only to non-admin users who have both userId and orgId. It limits them to
        // devices they created or devices created in their org. The two values are written into
        // the SQL as literal text.
        StringBuilder selfPriv = new StringBuilder("");
        // 非管理员 只能查看对应组织，或者自己创建的
        if (iotSecSessionUser != null && !iotSecSessionUser.getIsAdmin()) {
            String userId = iotSecSessionUser.getUserId();
            String orgId = iotSecSessionUser.getOrgId();
            if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(orgId)) {

                selfPriv.append(" (t.create_op_id =")
                .append(userId);
                selfPriv.append(" or  t.create_org_id =")
                .append(orgId)
                .append(") ");
            }
        }

        // 管理员可以看到全部设备，非管理员查看对应组织，或者自己创建的
        // 对设备特殊授权
        StringBuilder sqlDevice = new StringBuilder("");
        // 对组织特殊授权
        StringBuilder sqlOrg = new StringBuilder("");
        // Grant lists are joined into IN lists. Example: privObject ["7","9"] gives "
        // t.RESOURCE_ID  in ( 7,9)".
        if (iotSecSessionUser != null) {
            if (iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0) {
                String ids = "";
                for (String resId : iotSecSessionUser.getPrivObject()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids += "," + resId;
                    }
                }

                sqlDevice.append(" t.RESOURCE_ID  in ( ").append(ids).append(")");
            }

            if (iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0) {
                String ids = "";
                for (String orgId : iotSecSessionUser.getPrivOrg()) {
                    if (ids.equals("")) {
                        ids = orgId + "";
                    } else {
                        ids += "," + orgId;
                    }
                }

                sqlOrg.append("  t.ORG_ID  in ( ").append(ids).append(")");
            }

        }

        // 设备特殊授权 || 组织特殊授权
        if (!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }
        // 设备特殊授权
        else if (!sqlDevice.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(")");
        }
        // 组织特殊授权 || 自己创建的
        else if (!sqlOrg.toString().equals("") && !selfPriv.toString().equals("")) {
            sqlParam.append(" and (").append(sqlOrg).append(" or ").append(selfPriv).append(")");
        }
        // 组织特殊授权
        else if (!sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlOrg).append(")");
        }
        // 自己创建的
        else if (!selfPriv.toString().equals("")) {
            sqlParam.append(" and (").append(selfPriv).append(")");
        }

        // Rows are ordered by online state ascending, then newest first. The count query keeps
        // this ORDER BY inside its derived table.
        sqlParam.append(" order by t.RES_STATE asc,t.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        setQueryParameters(query, params);

        query.unwrap(SQLQuery.class)
                .addScalar("resourceId", StandardBasicTypes.STRING)
                .addScalar("specId", StandardBasicTypes.LONG)
                .addScalar("specName", StandardBasicTypes.STRING)
                .addScalar("categoryId", StandardBasicTypes.LONG)
                .addScalar("resourceName", StandardBasicTypes.STRING)
                .addScalar("productKey", StandardBasicTypes.STRING)
                .addScalar("positionId", StandardBasicTypes.LONG)
                .addScalar("imei", StandardBasicTypes.STRING)
                .addScalar("createDate", StandardBasicTypes.STRING)
                .addScalar("createDateStr", StandardBasicTypes.STRING)
                .addScalar("resourceSecret", StandardBasicTypes.STRING)
                .addScalar("resourceState", StandardBasicTypes.STRING)
                .addScalar("resourceStateDisplay", StandardBasicTypes.STRING)
                .addScalar("mgmtState", StandardBasicTypes.LONG)
                .addScalar("mgmtStateDisplay", StandardBasicTypes.STRING)
                .addScalar("resSpecType", StandardBasicTypes.LONG)
                .addScalar("resSpecTypeDisplay", StandardBasicTypes.STRING)
                .addScalar("physicalProtocolCode", StandardBasicTypes.STRING)
                .addScalar("childResCount", StandardBasicTypes.LONG)
                .addScalar("labelIds", StandardBasicTypes.STRING)
                .addScalar("labelInfo", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(TerminalDto.class));
        // pagenation
        if (pageInfo != null) {
            query.setFirstResult(pageInfo.getPageSize() * pageInfo.getPageNumber());
            query.setMaxResults(pageInfo.getPageSize());
            pageInfo.setTotalNumber(count(sqlStr, params));
        }
        // For each row, labels are queried again and the IDs are joined as "id1,id2" and the info
        // as "name&color,name&color". These replace the GROUP_CONCAT columns, so a device filtered
        // by one label still lists all its labels. This costs one extra query per row.
        List<TerminalDto> terminalList = query.getResultList();
        TerminalLabelRelaDto terminalLabelRelaDto = new TerminalLabelRelaDto();
        if (terminalList != null && terminalList.size() != 0) {
            List<TerminalLabelRespDto> terminalLabelRespDtoList = null;
            String labelIds = "";
            String labelNames = "";
            for(TerminalDto terminalDto : terminalList) {
               labelIds = "";
               labelNames = "";
               terminalLabelRelaDto = new TerminalLabelRelaDto();
               terminalLabelRelaDto.setTerminalId(terminalDto.getResourceId());
               terminalLabelRespDtoList = terminalLabelRelaService.queryTerminalLabelRelation(terminalLabelRelaDto, null);
               if(terminalLabelRespDtoList != null) {
                    for(TerminalLabelRespDto terminalLabelRespDto : terminalLabelRespDtoList) {
                        if(StringUtils.isEmpty(labelIds)) {
                             labelIds = terminalLabelRespDto.getLabelId() + "";
                             labelNames = terminalLabelRespDto.getLabelName() + "&" + terminalLabelRespDto.getStyleColor();
                        } else {
                             labelIds += "," + terminalLabelRespDto.getLabelId() + "";
                             labelNames += "," + terminalLabelRespDto.getLabelName() + "&" + terminalLabelRespDto.getStyleColor();
                        }
                    }
               }
               terminalDto.setLabelIds(labelIds);
               terminalDto.setLabelInfo(labelNames);
           }
            return terminalList;
        } else {
            return null;
        }
    }


    /**
     * 根据条件查询设备列表
     */
    @Override
    public List<TerminalDto> findTerminalNotPage(TerminalDto terminalInfo) {
        CheckSqlInjection.checkObject(terminalInfo);
        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }

        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select t.RESOURCE_ID resourceId,t.resource_name resourceName,t.resource_secret resourceSecret,"
                        + "r.PRODUCT_KEY productKey,s.SPEC_NAME specName,r.SPEC_ID specId,"
                        + "r.CATEGORY_ID categoryId,t.MGMT_STATE mgmtState," 
                        + "t.imei, t.RES_STATE resourceState,t.CREATE_DATE createDate,"
                        + "t.CREATE_DATE createDateStr,r.RES_SPEC_TYPE resSpecType");

        StringBuilder sqlFrom = new StringBuilder();
        sqlFrom.append(" from res_terminal t "
                + "left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID "
                + "left join cb_spec s on r.SPEC_ID = s.SPEC_ID ");

        StringBuilder sqlParam = new StringBuilder();
        sqlParam.append(" where 1=1  ");
        
        Map<String, Object> params = new HashMap<String, Object>();
        // 名字或者id搜索
        if (!StringUtils.isEmpty(terminalInfo.getResourceIdOrNa())) {
            sqlParam.append(" and  (t.RESOURCE_ID = :resourceIdOrNa");
            sqlParam.append(" or t.resource_name like :resourceNameLike ) ")
            ;
            params.put("resourceIdOrNa", terminalInfo.getResourceIdOrNa());
            params.put("resourceNameLike", "%" + terminalInfo.getResourceIdOrNa() + "%");
        }

        if (terminalInfo != null) {
            if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0) {
                params.put("resourceIdList", terminalInfo.getResourceIdList());
                sqlParam.append(" and t.RESOURCE_ID  in ( :resourceIdList )");
            }


            if (terminalInfo.getNotInResourceIdList() != null && terminalInfo.getNotInResourceIdList().size() != 0) {
                params.put("notInResourceIdList", terminalInfo.getNotInResourceIdList());
                sqlParam.append(" and t.RESOURCE_ID not in ( :notInResourceIdList )");
            }

            if (!StringUtils.isEmpty(terminalInfo.getResourceId())) {
                sqlParam.append(" and  (t.RESOURCE_ID = :resourceId)");
                params.put("resourceId", terminalInfo.getResourceId());
            }

            if (!StringUtils.isEmpty(terminalInfo.getResSpecType())) {
                sqlParam.append(" and  (r.RES_SPEC_TYPE = :resSpecType)");
                params.put("resSpecType", terminalInfo.getResSpecType());
            }


            // 序列号
            if (!StringUtils.isEmpty(terminalInfo.getTerminalSN())) {
                sqlParam.append(" and  (t.TERMINAL_SN = :terminalSN)");
                params.put("terminalSN", terminalInfo.getTerminalSN());
            }

            if (!StringUtils.isEmpty(terminalInfo.getImei())) {
                sqlParam.append(" and  (t.IMEI = :imei)");
                params.put("imei", terminalInfo.getImei());
            }

            if (terminalInfo.getCategoryId() != null) {
                sqlParam.append(" and  (r.CATEGORY_ID = :categoryId)");
                params.put("categoryId", terminalInfo.getCategoryId());
            }
            if (!StringUtils.isEmpty(terminalInfo.getMgmtState())) {
                sqlParam.append(" and t.MGMT_STATE  = :mgmtState");
                params.put("mgmtState", terminalInfo.getMgmtState());
            }
            if (!StringUtils.isEmpty(terminalInfo.getResourceState())) {
                sqlParam.append(" and t.RES_STATE  = :resourceState");
                params.put("resourceState", terminalInfo.getResourceState());
            }
            if (!StringUtils.isEmpty(terminalInfo.getSpecId())) {
                sqlParam.append(" and t.SPEC_ID  = :specId");
                params.put("specId", terminalInfo.getSpecId());
            }
        }

        StringBuilder selfPriv = new StringBuilder("");
        // 非管理员 只能查看对应组织，或者自己创建的
        if (iotSecSessionUser != null && !iotSecSessionUser.getIsAdmin()) {
            String userId = iotSecSessionUser.getUserId();
            String orgId = iotSecSessionUser.getOrgId();
            if (!StringUtils.isEmpty(userId) && !StringUtils.isEmpty(orgId)) {

                selfPriv.append(" (t.create_op_id =").append(userId);
                selfPriv.append(" or  t.create_org_id =").append(orgId).append(") ");
            }
        }

        // 管理员可以看到全部设备，非管理员查看对应组织，或者自己创建的
        // 对设备特殊授权
        StringBuilder sqlDevice = new StringBuilder("");
        // 对组织特殊授权
        StringBuilder sqlOrg = new StringBuilder("");
        if (iotSecSessionUser != null) {
            if (iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0) {
                String ids = "";
                for (String resId : iotSecSessionUser.getPrivObject()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids += "," + resId;
                    }
                }

                sqlDevice.append(" t.RESOURCE_ID  in ( ").append(ids).append(")");
            }

            if (iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0) {
                String ids = "";
                for (String orgId : iotSecSessionUser.getPrivOrg()) {
                    if (ids.equals("")) {
                        ids = orgId + "";
                    } else {
                        ids += "," + orgId;
                    }
                }

                sqlOrg.append("  t.ORG_ID  in ( ").append(ids).append(")");
            }

        }

        // 设备特殊授权 || 组织特殊授权
        if (!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }
        // 设备特殊授权
        else if (!sqlDevice.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(")");
        }
        // 组织特殊授权 || 自己创建的
        else if (!sqlOrg.toString().equals("") && !selfPriv.toString().equals("")) {
            sqlParam.append(" and (").append(sqlOrg).append(" or ").append(selfPriv).append(")");
        }
        // 组织特殊授权
        else if (!sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlOrg).append(")");
        }
        // 自己创建的
        else if (!selfPriv.toString().equals("")) {
            sqlParam.append(" and (").append(selfPriv).append(")");
        }

        sqlParam.append(" order by t.RES_STATE asc,t.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);

        query.unwrap(SQLQuery.class)
        .addScalar("resourceId", StandardBasicTypes.STRING)
        .addScalar("specId", StandardBasicTypes.LONG)
        .addScalar("specName", StandardBasicTypes.STRING)
        .addScalar("categoryId", StandardBasicTypes.LONG)
        .addScalar("resourceName", StandardBasicTypes.STRING)
        .addScalar("productKey", StandardBasicTypes.STRING)
        .addScalar("imei", StandardBasicTypes.STRING)
        .addScalar("createDate", StandardBasicTypes.STRING)
        .addScalar("createDateStr", StandardBasicTypes.STRING)
        .addScalar("resSpecType", StandardBasicTypes.LONG)
        .setResultTransformer(Transformers.aliasToBean(TerminalDto.class));
        setQueryParameters(query, params);
        return query.getResultList();
    }

    /**
     * Lists devices that take part in no relation as parent or child, excluding one fixed
     * spec-type code and the given resourceId. It applies no session or access filtering.
     * String.valueOf turns a null resourceId into the text "null" before binding.
     */
    @Override
    public List<TerminalDto> findNoGatewayTerminalList(TerminalDto terminalInfo, PageInfo pageInfo) {
        CheckSqlInjection.checkObject(terminalInfo);
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select t.RESOURCE_ID resourceId,t.resource_name resourceName,t.resource_secret resourceSecret,"
                + "r.PRODUCT_KEY productKey,s.SPEC_NAME specName,r.SPEC_ID specId,"
                + "r.CATEGORY_ID categoryId,t.MGMT_STATE mgmtState,mv.DISPLAY_VALUE mgmtStateDisplay," 
                + "t.imei, t.RES_STATE resourceState,rv.DISPLAY_VALUE resourceStateDisplay,pv.`CODE` physicalProtocolCode "
                + ",t.POSITION_ID  positionId,"+ "pv.DISPLAY_VALUE physicalProtocolDisplay," 
                + "t.CREATE_DATE createDate,"
                + "t.CREATE_DATE createDateStr,"
                + "r.RES_SPEC_TYPE resSpecType," 
                + "tv.DISPLAY_VALUE resSpecTypeDisplay,"
                + "(select count(1) from res_terminal_rela where RESOURCE_ID  = t.RESOURCE_ID"
                + " and TERMINAL_RELA_TYPE = '2') childResCount ");

        StringBuilder sqlFrom = new StringBuilder();
        sqlFrom.append(" from res_terminal t "
                + "left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID "
                + "left join cb_spec s on r.SPEC_ID = s.SPEC_ID "
                + "left join rb_cha_spec_val mv on t.MGMT_STATE = mv.CHA_SPEC_VAL_ID "
                + "left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID "
                + "left join rb_cha_spec_val pv on r.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID "
                + "left join rb_cha_spec_val tv on tv.CHA_SPEC_VAL_ID = r.RES_SPEC_TYPE ");

        StringBuilder sqlParam = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        sqlParam.append(" where t.RESOURCE_ID not in (select distinct"
                + " tr.REL_RESOURCE_ID from res_terminal_rela tr where tr.REL_RESOURCE_ID is not null)"
                + " and t.RESOURCE_ID not in (select distinct"
                + " tr.RESOURCE_ID from res_terminal_rela tr where tr.RESOURCE_ID is not null) "
                + " and r.RES_SPEC_TYPE !=701003003 and t.RESOURCE_ID !=  :excludeResourceId");
        params.put("excludeResourceId", String.valueOf(terminalInfo.getResourceId()));
        // 名字或者id搜索
        if (!StringUtils.isEmpty(terminalInfo.getResourceIdOrNa())) {
            // Here a numeric search matches the ID only and any other text matches the name only,
            // unlike findTerminalList, which ORs both for any input.
            if(CommonUtils.isInteger(terminalInfo.getResourceIdOrNa())) {
                sqlParam.append(" and  t.RESOURCE_ID = :resourceIdOrNa");
                params.put("resourceIdOrNa", terminalInfo.getResourceIdOrNa());
            } else {
                sqlParam.append(" and t.resource_name like :resourceNameLike");
                params.put("resourceNameLike", "%" + terminalInfo.getResourceIdOrNa() + "%");
            }
            
        }
        if (terminalInfo != null) {

            if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0) {
                params.put("resourceIdList", terminalInfo.getResourceIdList());
                sqlParam.append(" and t.RESOURCE_ID  in ( :resourceIdList )");
            }

            if (!StringUtils.isEmpty(terminalInfo.getMgmtState())) {
                sqlParam.append(" and t.MGMT_STATE  = :mgmtState");
                params.put("mgmtState", terminalInfo.getMgmtState());
            }

            if (!StringUtils.isEmpty(terminalInfo.getResourceState())) {
                sqlParam.append(" and t.RES_STATE  = :resourceState");
                params.put("resourceState", terminalInfo.getResourceState());
            }
            if (!StringUtils.isEmpty(terminalInfo.getSpecId())) {
                sqlParam.append(" and t.SPEC_ID  = :specId");
                params.put("specId", terminalInfo.getSpecId());
            }

        }
        // Rows are sorted by the product spec's creation date, not the device's, so devices of one
        // spec come out together.
        sqlParam.append(" order by s.CREATE_DATE desc ");
        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        setQueryParameters(query, params);

        query.unwrap(SQLQuery.class)
        .addScalar("resourceId", StandardBasicTypes.STRING)
        .addScalar("specId", StandardBasicTypes.LONG)
        .addScalar("specName", StandardBasicTypes.STRING)
        .addScalar("categoryId", StandardBasicTypes.LONG)
        .addScalar("resourceName", StandardBasicTypes.STRING)
        .addScalar("productKey", StandardBasicTypes.STRING)
        .addScalar("positionId", StandardBasicTypes.LONG)
        .addScalar("imei", StandardBasicTypes.STRING)
        .addScalar("createDate", StandardBasicTypes.STRING)
        .addScalar("createDateStr", StandardBasicTypes.STRING)
        .addScalar("resourceSecret", StandardBasicTypes.STRING)
        .addScalar("resourceState", StandardBasicTypes.STRING)
        .addScalar("resourceStateDisplay", StandardBasicTypes.STRING)
        .addScalar("mgmtState", StandardBasicTypes.LONG)
        .addScalar("mgmtStateDisplay", StandardBasicTypes.STRING)
        .addScalar("resSpecType", StandardBasicTypes.LONG)
        .addScalar("resSpecTypeDisplay", StandardBasicTypes.STRING)
        .addScalar("physicalProtocolCode", StandardBasicTypes.STRING)
        .addScalar("childResCount", StandardBasicTypes.LONG)
        .setResultTransformer(Transformers.aliasToBean(TerminalDto.class));
        // pagenation
        if (pageInfo != null) {
            query.setFirstResult(pageInfo.getPageSize() * pageInfo.getPageNumber());
            query.setMaxResults(pageInfo.getPageSize());
            pageInfo.setTotalNumber(count(sqlStr, params));
        }
        List<TerminalDto> terminalList = query.getResultList();
        if (terminalList != null && terminalList.size() != 0) {
            return terminalList;
        } else {
            return null;
        }
    }

    /**
     * Short column set and no access filtering. A numeric search matches ID or name, while
     * non-numeric text matches name only. Returns null when nothing matches.
     */
    @Override
    @EnableReplicating
    public List<TerminalDto> findTerminalSimpleList(TerminalDto terminalInfo) {
        CheckSqlInjection.checkObject(terminalInfo);
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append( "select t.RESOURCE_ID resourceId,t.resource_name resourceName,"
                + "t.resource_secret resourceSecret,r.PRODUCT_KEY productKey,t.POSITION_ID positionId," 
                + " s.SPEC_NAME specName,"
                + "r.SPEC_ID specId,t.MGMT_STATE mgmtState,t.imei ,"
                + "t.CREATE_DATE createDate,t.CREATE_DATE createDateStr "
        );
        StringBuilder sqlFrom = new StringBuilder();
        sqlFrom.append(" from res_terminal t " + "left join res_resource_spec r"
                + " on t.SPEC_ID = r.SPEC_ID left join cb_spec s on r.SPEC_ID = s.SPEC_ID ");
        Map<String, Object> params = new HashMap<String, Object>();

        StringBuilder sqlParam = new StringBuilder();
        sqlParam.append(" where 1=1  ");
        
        if (terminalInfo != null) {
            // 名字或者id搜索
            if (!StringUtils.isEmpty(terminalInfo.getResourceIdOrNa()) 
                    && CommonUtils.isInteger( terminalInfo.getResourceIdOrNa())) {
                sqlParam.append( " and  (t.RESOURCE_ID = :resourceIdOrNa or t.resource_name like :resourceNameLike)" );
                params.put("resourceIdOrNa", terminalInfo.getResourceIdOrNa());
                params.put("resourceNameLike", "%" + terminalInfo.getResourceIdOrNa() + "%");
            } else if (!StringUtils.isEmpty(terminalInfo.getResourceIdOrNa())) {
                sqlParam.append(" and t.resource_name like :resourceNameLike");
                params.put("resourceNameLike", "%" + terminalInfo.getResourceIdOrNa() + "%");
            }
            
            if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0) {
                params.put("resourceIdList", terminalInfo.getResourceIdList());
                sqlParam.append(" and t.RESOURCE_ID  in ( :resourceIdList )");
            }
            
            if (!StringUtils.isEmpty(terminalInfo.getResourceId())) {
                sqlParam.append(" and  (t.RESOURCE_ID = :resourceId)");
                params.put("resourceId", terminalInfo.getResourceId());
            }

            if (!StringUtils.isEmpty(terminalInfo.getResourceState())) {
                sqlParam.append(" and t.RES_STATE  = :resourceState");
                params.put("resourceState", terminalInfo.getResourceState());
            }
            if (!StringUtils.isEmpty(terminalInfo.getMgmtState())) {
                sqlParam.append(" and t.MGMT_STATE  = :mgmtState");
                params.put("mgmtState", terminalInfo.getMgmtState());
            }
            if (!StringUtils.isEmpty(terminalInfo.getSpecId())) {
                sqlParam.append(" and t.SPEC_ID  = :specId");
                params.put("specId", terminalInfo.getSpecId());
            }
        }
        sqlParam.append(" order by s.CREATE_DATE desc ");
        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        setQueryParameters(query, params);

        query.unwrap(SQLQuery.class)
        .addScalar("resourceId", StandardBasicTypes.STRING)
        .addScalar("specId", StandardBasicTypes.LONG)
        .addScalar("specName", StandardBasicTypes.STRING)
        .addScalar("resourceName", StandardBasicTypes.STRING)
        .addScalar("productKey", StandardBasicTypes.STRING)
        .addScalar("positionId", StandardBasicTypes.LONG)
        .addScalar("imei", StandardBasicTypes.STRING)
        .addScalar("createDate", StandardBasicTypes.STRING)
        .addScalar("createDateStr", StandardBasicTypes.STRING)
        .addScalar("resourceSecret", StandardBasicTypes.STRING)
        .setResultTransformer(Transformers.aliasToBean(TerminalDto.class));
        List<TerminalDto> list = query.getResultList();

        if (list != null && list.size() != 0) {
            return list;
        } else {
            return null;
        }

    }

    /**
     * Wraps the full list SQL as a derived table and counts its rows with the same parameter map,
     * so paged lists report the total before the offset and limit. Example: "select … order by …"
     * becomes "select count(1) num from (select … order by …) t1".
     */
    private Long count(String sqlStr, Map<String, Object> params) {
        Query query = entityManager.createNativeQuery("select count(1) num from (" + sqlStr + ") t1");
        setQueryParameters(query, params);
        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        return ((Long) query.getSingleResult());
    }

    /**
     * Collection values go through Hibernate's setParameterList, which expands "in ( :x )" into
     * one bind per element. Any other value is bound as a single parameter. JPA rejects a name
     * that is absent from the SQL, so the map must hold only placeholders that were appended.
     */
    private void setQueryParameters(Query query, Map<String, Object> params) {
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() instanceof Collection) {
                query.unwrap(SQLQuery.class).setParameterList(param.getKey(), (Collection<?>) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
    }

    /**
     * Same wrapping as the two-argument count, but it binds nothing, so it works only for SQL
     * without named placeholders.
     */
    private Long count(String sqlStr) {
        Query query = entityManager.createNativeQuery("select count(1) num from (" + sqlStr + ") t1");
        query.unwrap(SQLQuery.class).addScalar("num", StandardBasicTypes.LONG);
        return ((Long) query.getSingleResult());
    }


    /**
     * 根据条件查询设备列表
     */
    @Override
    @EnableReplicating
    public List<Terminal> findTerminal(TerminalDto terminalInfo, PageInfo page) {

        Specification<Terminal> specification = getTerminalSpecification(terminalInfo);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        if (page == null) {
            page = new PageInfo();
            page.setPageNumber(0);
            page.setPageSize(10);
        }
        Pageable pageable = new PageRequest(page.getPageNumber(), page.getPageSize(), sort);
        Page<Terminal> terminalPage = terminalRepository.findAll(specification, pageable);

        page.setTotalNumber(terminalPage.getTotalElements());

        List<Terminal> terminalList = terminalPage.getContent();

        try {
            if (terminalList != null && terminalList.size() != 0) {
                ResourceSpec resourceSpec = null;
                CharacteristicSpecValue characteristicSpecValue = null;
                resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminalList.get(0).getSpecId());
                characteristicSpecValue = characteristicSpecValueService
                        .acquireCharacteristicSpecValue(resourceSpec.getPhysicalProtocol());
                int resourceObjState = 0;
                if (ResourceConsts.PHYSICAL_PROTOCOL_LWM2M.equals(resourceSpec.getPhysicalProtocol())) {
                    resourceObjState = 1;
                }
                if (characteristicSpecValue != null) {
                    for (Terminal terminalObj : terminalList) {
                        resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminalObj.getSpecId());
                        if (resourceSpec != null) {
                            terminalObj.setCategoryId(resourceSpec.getCategoryId());
                            terminalObj.setResourceObjState(resourceObjState);
                            terminalObj.setPhysicalProtocolCode(characteristicSpecValue.getCode());
                            characteristicSpecValue = characteristicSpecValueService
                                    .acquireCharacteristicSpecValue(resourceSpec.getPhysicalProtocol());
                            terminalObj.setResourceObjState(0);
                            if (ResourceConsts.PHYSICAL_PROTOCOL_LWM2M.equals(resourceSpec.getPhysicalProtocol())) {
                                terminalObj.setResourceObjState(1);
                            }
                            if (characteristicSpecValue != null) {
                                terminalObj.setPhysicalProtocolCode(characteristicSpecValue.getCode());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }


        return terminalList;
    }

    @Override
    @EnableReplicating
    public List<Terminal> findTerminal(TerminalDto terminalInfo) {


        Specification<Terminal> specification = getTerminalSpecification(terminalInfo);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");

        // Same specification as the paged overload, sorted newest first, with no page limit and no
        // enrichment.
        return terminalRepository.findAll(specification, sort);
    }

    /**
     * Builds the Criteria filters for both findTerminal overloads. The session user is read inside
     * toPredicate, so the repository call itself must happen in a request session or it throws.
     * Device and org grants are added as separate AND terms, so a user with both must match both.
     * The native-SQL lists OR them and also apply a creator clause, which this builder lacks.
     */
    private Specification<Terminal> getTerminalSpecification(TerminalDto terminalInfo) {
        Specification<Terminal> specification = new Specification<Terminal>() {
            @Override
            public Predicate toPredicate(Root<Terminal> root, CriteriaQuery<?> criteriaQuery,
                    CriteriaBuilder criteriaBuilder) {
                IotSecSessionUser iotSecSessionUser = null;
                try {
                    iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
                } catch (Exception e) {
                    log.error("用户权限获取失败");
                    throw new BaseException("用户权限获取失败");
                }

                List<Predicate> list = new ArrayList<Predicate>();

                // 名字搜索
                if (!StringUtils.isEmpty(terminalInfo.getResourceIdOrNa()) ) {
                    // A numeric search is parsed to Long and matched against resourceId OR-ed with
                    // a trimmed name substring. Non-numeric text matches the name only.
                    if(CommonUtils.isInteger(terminalInfo.getResourceIdOrNa())) {
                        list.add(criteriaBuilder.or(criteriaBuilder.equal(root.get("resourceId"),
                                Long.parseLong(terminalInfo.getResourceIdOrNa())), criteriaBuilder.like(root.get("resourceName"), "%" + terminalInfo.getResourceIdOrNa().trim() + "%" ))); 
                    } else {
                        list.add(criteriaBuilder.like(root.get("resourceName"), "%" + terminalInfo.getResourceIdOrNa().trim() + "%" ));
                    }
                }
                if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0) {
                    CriteriaBuilder.In<Object> in = criteriaBuilder.in(root.get("resourceId"));
                    for (String resId : terminalInfo.getResourceIdList()) {
                        in.value(resId);
                    }
                    list.add(in);

                }

                if (!StringUtils.isEmpty(terminalInfo.getResourceId())) {
                    list.add(
                            criteriaBuilder.and(
                                    criteriaBuilder.equal(
                                            root.get("resourceId"), terminalInfo.getResourceId())));
                }

                // 多客户 过滤
                if (terminalInfo.getCustomerIdList() != null && terminalInfo.getCustomerIdList().length != 0) {
                    Path<Long> path = root.get("customerId");

                    CriteriaBuilder.In in = criteriaBuilder.in(path);
                    for (Long customerId : terminalInfo.getCustomerIdList()) {
                        in.value(customerId);
                    }
                    list.add(in);
                }

                // 设备状态
                if (!StringUtils.isEmpty(terminalInfo.getResourceState())) {

                    // Accepts a comma list of state IDs, such as "1,2" → IN (1, 2). A non-numeric
                    // token makes Long.parseLong throw while the query is being built.
                    String[] arr = terminalInfo.getResourceState().split(",");
                    Path<Long> path = root.get("resourceState");
                    CriteriaBuilder.In in = criteriaBuilder.in(path);
                    for (int i = 0; i < arr.length; i++) {

                        in.value(Long.parseLong(arr[i]));
                    }
                    list.add(in);
                }

                if (!StringUtils.isEmpty(terminalInfo.getMgmtState())) {
                    list.add(criteriaBuilder.equal(root.get("mgmtState"), terminalInfo.getMgmtState()));
                }
                if (!StringUtils.isEmpty(terminalInfo.getSpecId())) {
                    list.add(criteriaBuilder.equal(root.get("specId"), terminalInfo.getSpecId()));
                }

                // 对设备、组织特殊授权
                if (iotSecSessionUser != null) {
                    // 设备
                    if (iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0) {
                        Path<Object> path = root.get("resourceId");
                        CriteriaBuilder.In<Object> in = criteriaBuilder.in(path);
                        for (String resId : iotSecSessionUser.getPrivObject()) {
                            in.value(resId);
                        }
                        list.add(criteriaBuilder.and(criteriaBuilder.and(in)));
                    }

                    // 组织
                    if (iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0) {
                        Path<Object> path = root.get("orgId");
                        CriteriaBuilder.In<Object> in = criteriaBuilder.in(path);
                        for (String orgId : iotSecSessionUser.getPrivOrg()) {
                            in.value(orgId);
                        }
                        list.add(criteriaBuilder.and(criteriaBuilder.and(in)));
                    }

                }
                // 排除逻辑删除的
                list.add(criteriaBuilder.notEqual(root.get("dataStatus"), TerminalConsts.DATA_STATUS_INVALID));

                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        return specification;
    }


    /**
     * 根据条件查询设备列表，返回Dto
     */
    @Override
    public List<TerminalDto> findTerminalDetails(TerminalDto terminalInfo, PageInfo page) {
        List<Terminal> terminalList = findTerminal(terminalInfo, page);
        List<TerminalDto> terminalDtoList = null;
        if (terminalList != null) {
            terminalDtoList = new ArrayList<TerminalDto>();
            for (Terminal terminal : terminalList) {
                terminalDtoList.add(getTerminalDetails(terminal,
                        resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId())));
            }
        }
        return terminalDtoList;
    }


    /**
     * 根据条件查询设备列表，返回Dto
     */
    @Override
    public List<TerminalDto> findTerminalDetails(TerminalDto terminalInfo) {

        List<Terminal> terminalList = findTerminal(terminalInfo);
        List<TerminalDto> terminalDtoList = null;
        if (terminalList != null) {
            terminalDtoList = new ArrayList<TerminalDto>();
            for (Terminal terminal : terminalList) {
                terminalDtoList.add(getTerminalDetails(terminal,
                        resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId())));
            }
        }
        return terminalDtoList;
    }

    /**
     * 设备Dto组装
     */
    private TerminalDto getTerminalDetails(Terminal terminal, ResourceSpec resourceSpec) {

        TerminalDto terminalDto = new TerminalDto();
        BeanUtils.copyProperties(terminal, terminalDto);

        CharacteristicSpecValue characteristicSpecValue = characteristicSpecValueService
                .acquireCharacteristicSpecValue(terminal.getResourceState());
        if (characteristicSpecValue != null) {
            terminalDto.setResourceStateDisplay(characteristicSpecValue.getDisplayValue());
        }
        characteristicSpecValue = characteristicSpecValueService.acquireCharacteristicSpecValue(terminal.getMgmtState());
        if (characteristicSpecValue != null) {
            terminalDto.setMgmtStateDisplay(characteristicSpecValue.getDisplayValue());
        }
        
        // IP and port are set on the DTO only when the device has a customer.
        if (terminal.getCustomerId() != null ) {
            terminalDto.setIp(terminal.getIp());
            terminalDto.setPort(terminal.getPort());
        }

        if (terminal.getIp() != null ) {
            terminal.getCustomerId();
        }
        if (terminal.getIotAppTypeId() != null) {
            Long iotAppTypeId = terminal.getIotAppTypeId();
            IotApplicationType iotApplicationType = iotApplicationTypeService
                    .findIotApplicationType(iotAppTypeId);
            terminalDto.setIotAppTypeName(iotApplicationType == null ? "" : iotApplicationType.getName());
        }

        terminalDto.setResourceId(terminal.getResourceId());
        terminalDto.setResourceName(terminal.getResourceName());
        terminalDto.setSpecName(resourceSpec.getSpecName());
        terminalDto.setIconUrl(resourceSpec.getIconUrl());
        terminalDto.setRemarks(terminal.getRemarks());
        terminalDto.setTerminalSN(terminal.getTerminalSN());
        terminalDto.setTerminalRelationList(terminal.getTerminalRelationList());
        if (resourceSpec != null) {
            
            terminalDto.setSpecName(resourceSpec.getSpecName());
            terminalDto.setSpecId(resourceSpec.getSpecId());
            terminalDto.setVendorName(resourceSpec.getVendorName());
            terminalDto.setDeviceModel(resourceSpec.getDeviceModel());
            terminalDto.setProductKey(resourceSpec.getProductKey());
        }
        terminalDto.setChildResCount(terminalRelationService
                .countByResourceId(terminal.getResourceId()));
        
        TerminalPosition terminalPosition = terminalPositionService
                .findByPositionId(terminal.getPositionId());

        // The same position DTO instance is stored under both terminalPositionDto and
        // positionInfo.
        if (terminalPosition != null) {
            TerminalPositionDto terminalPositionDto = new TerminalPositionDto();
            terminalPositionDto.setHeight(terminalPosition.getHeight());
            terminalPositionDto.setLatitude(terminalPosition.getLatitude());
            terminalPositionDto.setLongitude(terminalPosition.getLongitude());
            terminalPositionDto.setPositionId(terminalPosition.getPositionId());
            terminalPositionDto.setResourceId(terminal.getResourceId());
            terminalDto.setTerminalPositionDto(terminalPositionDto);
            terminalDto.setPositionInfo(terminalPositionDto);

        }
        List<TerminalCha> terminalChas = terminal.getTerminalChaList();

        for (TerminalCha terminalCha : terminalChas) {
           
            CharacteristicSpec characteristicSpec = characteristicSpecService
                    .findCharacteristicSpecByCharSpecId(terminalCha.getChaSpecId());
            terminalCha.setUnitName(characteristicSpec == null ? "" : characteristicSpec.getUnitName());
        }

        terminalDto.setTerminalChaList(terminalChas);
        terminalDto.setTerminalRelationList(terminal.getTerminalRelationList());
        TerminalLabelRelaDto terminalLabelRelaDto = new TerminalLabelRelaDto();
        terminalLabelRelaDto.setTerminalId(terminal.getResourceId());
        List<TerminalLabelRespDto> terminalLabelRespDtoList = terminalLabelRelaService.queryTerminalLabelRelation(terminalLabelRelaDto, null);
        terminalDto.setTerminalLabelList(terminalLabelRespDtoList);
        
        if(terminalLabelRespDtoList != null) {
            String labelIds = "";
            for(TerminalLabelRespDto terminalLabelRespDto : terminalLabelRespDtoList) {
                Long labelId = terminalLabelRespDto.getLabelId();
                if(StringUtils.isEmpty(labelIds)) {
                    labelIds = labelId + "";
                } else {
                    labelIds += "," + labelId;
                }
            }
            terminalDto.setLabelIds(labelIds);
        }
        
        return terminalDto;
    }

    /**
     * 根据设备Id查询设备及产品
     */
    @Override
    public TerminalDto findTerminalDtoByResoureId(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        Terminal terminal = findTerminalByResoureId(resourceId);
        if (terminal == null) {
            return null;
        }
        ResourceSpec resourceSpec = resourceSpecService
                .findResourceSpecSimpleBySpecId(terminal.getSpecId());
        if (resourceSpec == null) {
            return null;
        }

        if (opCustomerListService
                .customerHasPermissions(terminal.getCustomerId())) {
            return getTerminalDetails(terminal, resourceSpec);
        }
        throw new BaseException("21102", ExceptionMsgConsts
                .paramNotPermissions("设备"));
    }

    /**
     * Returns the full spec DTO of the device's product. A missing or non-effective device
     * surfaces through findTerminalByResoureId.
     */
    @Override
    public ResourceSpecDto findProductByResoureId(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        Terminal terminal = findTerminalByResoureId(resourceId);
        if (terminal == null) {
            return null;
        }
        return resourceSpecService
                .findResourceSpecFullBySpecId(terminal.getSpecId());
    }
    
    
    /**
     * Looks up effective devices only, without the enrichment and exceptions of
     * findTerminalByResoureId, and returns null when the device is missing. The spec comes from
     * the simple lookup.
     */
    @Override
    public ResourceSpec findProductInfoByResourceId(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        Terminal terminal = terminalRepository.findByResourceIdAndDataStatus(resourceId, TerminalConsts.DATA_STATUS_EFFECTIVE);
        if (terminal == null) {
            return null;
        }
        return resourceSpecService
                .findResourceSpecSimpleBySpecId(terminal.getSpecId());
    }


    /**
     * 根据设备Id查询设备及产品
     */
    @Override
    public TerminalDto findTerminalDetailsByResoureId(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }

        Terminal terminal = findTerminalByResoureId(resourceId);
        ResourceSpec resourceSpec = resourceSpecService
                .findResourceSpecSimpleBySpecId(terminal.getSpecId());
        if (opCustomerListService
                .customerHasPermissions(terminal.getCustomerId())) {
            return getTerminalDetails(terminal, resourceSpec);
        }
        throw new BaseException("21102", ExceptionMsgConsts
                .paramNotPermissions("设备"));
    }


    /**
     * 根据设备Id查询设备
     */
    @Override
    @EnableReplicating
    public Terminal findTerminalByResoureId(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        Terminal terminal = terminalRepository.findByResourceIdAndDataStatus(resourceId, TerminalConsts.DATA_STATUS_EFFECTIVE);
        if (terminal == null) {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备"));
        }
        ResourceSpec resourceSpec = resourceSpecService
                .findResourceSpecSimpleBySpecId(terminal.getSpecId());
        if (resourceSpec == null) {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备所属的产品"));
        }
        terminal.setCategoryId(resourceSpec.getCategoryId());
        terminal.setIconUrl(resourceSpec.getIconUrl());


        // 属性值查询
        List<TerminalCha> terminalChaList = terminal.getTerminalChaList();
        if (terminalChaList != null) {
            List<CharacteristicSpecRelation> characteristicSpecRelationList = null;
            for (TerminalCha terminalCha : terminalChaList) {
                CharacteristicSpec characteristicSpec =
                        characteristicSpecService.acquireCharacteristicSpec(terminalCha.getChaSpecId());
                if (characteristicSpec != null) {
                    terminalCha.setChaSpecName(characteristicSpec.getCharSpecName());
                    terminalCha.setChaType(characteristicSpec.getValueType());
                    terminalCha.setRemarks(characteristicSpec.getDescription());
                    terminalCha.setChaSpecCode(characteristicSpec.getCharSpecCode());
                    terminalCha.setUnitName(characteristicSpec.getUnitName());
                }
                CharacteristicSpecValue characteristicSpecValue =
                        characteristicSpecValueService.acquireCharacteristicSpecValue(terminalCha.getChaSpecValId());
                terminalCha.setDisplayValue(characteristicSpecValue == null ? null
                        : characteristicSpecValue.getDisplayValue());
                // 关联属性 批量控制属性
                characteristicSpecRelationList = characteristicSpecRelationService
                        .findCharacteristicSpecRelations(terminalCha.getChaSpecId());

                if (characteristicSpecRelationList != null && characteristicSpecRelationList.size() != 0) {
                    terminalCha.setRelType("1");
                }
            }
        }
        TerminalRelation terminalRelationDto = new TerminalRelation();
        terminalRelationDto.setResourceId(terminal.getResourceId());
        // 子设备
        List<TerminalRelation> terminalRelationList =
                terminalRelationService.findTerminalRelations(terminalRelationDto);
        if (terminalRelationList != null) {
            Terminal relTerminal = null;
            ResourceSpec relResourceSpec = null;
            List<ResourceSpecRelation> resourceSpecRelationList = null;
            for (TerminalRelation terminalRelation : terminalRelationList) {
                // Child rows are loaded without a data-status filter. A missing child gets empty
                // name and spec text instead of failing.
                relTerminal = findTerminalSimpleByResoureId(terminalRelation.getRelResourceId());
                relResourceSpec = relTerminal == null ? null : resourceSpecService
                        .findResourceSpecSimpleBySpecId(relTerminal.getSpecId());
                terminalRelation.setRelResourceName(relTerminal == null ? "" : relTerminal.getResourceName());
                terminalRelation.setRelResSpecId(relTerminal == null ? "" : relTerminal.getSpecId() + "");
                terminalRelation.setRelResSpecName(relResourceSpec == null ? "" : relResourceSpec.getSpecName());

                resourceSpecRelationList = resourceSpecRelationService
                        .findBySpecIdAndResSpecId(terminal.getSpecId(), relResourceSpec == null ? null : relResourceSpec.getSpecId());
                if (resourceSpecRelationList != null && resourceSpecRelationList.size() != 0) {
                    // 注册时的 相对坐标
                    terminalRelation.setRelativeCoordinate(resourceSpecRelationList.get(0).getRelativeCoordinate());
                }
            }
            terminal.setTerminalRelationList(terminalRelationList);
        }

        return terminal;

    }

    /**
     * Raw lookup: no data-status filter and no enrichment. It returns null when the ID is unknown
     * and throws only for an empty ID.
     */
    @Override
    public Terminal findTerminalSimpleByResoureId(String resourceId) {

        if (StringUtils.isEmpty(resourceId)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        return terminalRepository.findByResourceId(resourceId);
    }

    /**
     * 终端是否存在
     */
    @Override
    @Transactional
    public String registeredTerminal(TerminalDto terminalInfo) {

        if (terminalInfo == null) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }

        if (StringUtils.isEmpty(terminalInfo.getTerminalSN())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备序列号"));
        }
        if (StringUtils.isEmpty(terminalInfo.getIotAppTypeId())) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotNull("设备业务类型"));
        }
        ResourceSpec resourceSpec = null;
        Terminal terminal = terminalRepository
                .findByTerminalSNAndIotAppTypeId(terminalInfo
                        .getTerminalSN(), terminalInfo.getIotAppTypeId());
        if (terminal != null && terminal.getResourceId() != null) {
            resourceSpec = resourceSpecRepository.findByDeviceModelAndVendorCode(
                    terminalInfo.getDeviceModel(), terminalInfo.getVendorCode());
        }

        if (resourceSpec != null) {
            return "0";
        }
        return "1";
    }
    /**
     * 批量停用
     */
    @Override
    @Transactional
    public void disabledTerminal(String resourceIds) {

        if (StringUtils.isEmpty(resourceIds)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        String[] idArr = resourceIds.split(",");

        for (int i = 0; i < idArr.length; i++) {
            if (!StringUtils.isEmpty(idArr[i])) {
                Terminal terminal = terminalRepository
                        .findByResourceIdAndDataStatus(idArr[i], TerminalConsts.DATA_STATUS_EFFECTIVE);
                if (terminal != null && terminal.getResourceId() != null) {
                    terminal.setMgmtState(TerminalConsts.RESOURCE_STATUS_DISABLE);
                    terminal.setResourceState(TerminalConsts.RESOURCE_STATUS_OFFLINE);
                    terminalRepository.save(terminal);
                }
            }
        }
    }

    /**
     * 批量启用
     */
    @Override
    @Transactional
    public void enableTerminal(String resourceIds) {

        if (StringUtils.isEmpty(resourceIds)) {
            throw new BaseException("10013", TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        String[] idArr = resourceIds.split(",");

        for (int i = 0; i < idArr.length; i++) {
            if (!StringUtils.isEmpty(idArr[i])) {
                Terminal terminal = terminalRepository
                        .findByResourceIdAndDataStatus(idArr[i], TerminalConsts.DATA_STATUS_EFFECTIVE);
                if (terminal != null && terminal.getResourceId() != null) {
                    terminal.setMgmtState(TerminalConsts.RESOURCE_STATUS_REGISTERED);
                    terminal.setResourceState(TerminalConsts.RESOURCE_STATUS_OFFLINE);
                    terminalRepository.save(terminal);
                }
            }
        }
    }

    /**
     * 根据设备序列号获取设备
     */
    @Override
    public Terminal findByTerminalSN(String terminalSN) {
        List<Terminal> terminalList = terminalRepository.findByTerminalSNAndDataStatus(terminalSN,
                TerminalConsts.DATA_STATUS_EFFECTIVE);

        if (terminalList != null && terminalList.size() > 0) {
            return terminalList.get(0);
        }
        return null;
    }

    @Override
    public Terminal findByResourceIdAndSpecId(String resourceId, Long specId) {
        return terminalRepository.findByResourceIdAndSpecId(resourceId, specId);
    }

    @Override
    public List<Terminal> findByPositionId(Long positionId) {
        return terminalRepository.findByPositionId(positionId);
    }

    /**
     * Filters for devices with a bound card: at least one of iccid, imsi and msisdn is set and the
     * device is effective. The optional filters are a customer list, an ID-or-name search, and a
     * creation-date range applied only when both ends parse. Criteria between includes both ends.
     */
    private Specification<Terminal> getSpecificationCardTerminal(TerminalDto terminalDto) {
        Long[] customerIds = terminalDto.getCustomerIdList();
        Specification<Terminal> specification = new Specification<Terminal>() {
            @Override
            public Predicate toPredicate(Root<Terminal> root, CriteriaQuery<?> criteriaQuery,
                    CriteriaBuilder criteriaBuilder) {

                List<Predicate> list = new ArrayList<Predicate>();
                // 多客户批量过滤
                if (customerIds != null && customerIds.length != 0) {
                    Path<Long> path = root.get("customerId");
                    
                    CriteriaBuilder.In in = criteriaBuilder.in(path);
                    for (Long customerId : customerIds) {
                        in.value(customerId);
                    }
                    list.add(in);
                }

                
                if (!StringUtils.isEmpty(terminalDto.getResourceIdOrNa()) ) {
                    if(CommonUtils.isInteger(terminalDto.getResourceIdOrNa())) {
                        list.add(criteriaBuilder.or(criteriaBuilder.equal(root.get("resourceId"),
                                Long.parseLong(terminalDto.getResourceIdOrNa())), criteriaBuilder.like(root.get("resourceName"), "%" + terminalDto.getResourceIdOrNa().trim() + "%" ))); 
                    } else {
                        list.add(criteriaBuilder.like(root.get("resourceName"), "%" + terminalDto.getResourceIdOrNa().trim() + "%" ));
                    }
                }
                Date startTime = null;
                if (!StringUtils.isEmpty(terminalDto.getStartTime())) {
                    startTime = TimestampUtils.dateTimeStringToTimestamp(terminalDto.getStartTime());
                }

                Date endTime = null;
                if (!StringUtils.isEmpty(terminalDto.getEndTime())) {
                    endTime = TimestampUtils.dateTimeStringToTimestamp(terminalDto.getEndTime());
                }
                if (startTime != null && endTime != null) {

                    list.add(criteriaBuilder.between(root.get(
                            "createDate"), startTime, endTime));
                }

                // 绑定了卡的设备（iccid、imsi、msisdn任一不为空）
                list.add(criteriaBuilder.or(criteriaBuilder.isNotNull(root.get("iccid")),
                        criteriaBuilder.isNotNull(root.get("imsi")),
                        criteriaBuilder.isNotNull(root.get("msisdn"))));

                list.add(criteriaBuilder.equal(root.get("dataStatus"), TerminalConsts.DATA_STATUS_EFFECTIVE));

                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        return specification;
    }

    @Override
    @EnableReplicating
    public List<Terminal> findBindingCard(TerminalDto terminalDto) {
        // 按创建时间排序
        Specification<Terminal> specification = getSpecificationCardTerminal(terminalDto);
        Sort sort = new Sort(Sort.Direction.DESC, "createDate");
        return terminalRepository.findAll(specification, sort);
    }

    /**
     * StringUtils.isEmpty on a Date is a null test, so the validDate range applies only when both
     * ends are given. There is no data-status filter, so logically deleted devices are included.
     */
    @Override
    public List<Terminal> findTerminalsByValidDate(TerminalDto terminalDto, Date startTime, Date endTime) {
        Specification<Terminal> specification = new Specification<Terminal>() {
            @Override
            public Predicate toPredicate(Root<Terminal> root, CriteriaQuery<?> criteriaQuery,
                    CriteriaBuilder criteriaBuilder) {

                List<Predicate> list = new ArrayList<Predicate>();
                if (!StringUtils.isEmpty(terminalDto.getSpecId())) {
                    list.add(criteriaBuilder.equal(root.get("specId"), terminalDto.getSpecId()));
                }
                if (!StringUtils.isEmpty(startTime) && !StringUtils.isEmpty(endTime)) {
                    list.add(criteriaBuilder.between(root.get(
                            "validDate"), startTime, endTime));
                }
                Predicate[] p = new Predicate[list.size()];
                return criteriaBuilder.and(list.toArray(p));
            }
        };
        return terminalRepository.findAll(specification);

    }


    /**
     * 删除物联终端类型
     */
    @Override
    @Transactional
    public void deleteIotApplicationType(IotApplicationType iotApplicationType) {

        if (iotApplicationType == null || iotApplicationType.getId() == null) {
            throw new BaseException("10013", "ID 必传");
        }
        if (terminalRepository.findByIotAppTypeId(iotApplicationType.getId()).size() > 0) {
            throw new BaseException("已在至少一台设备安装");
        }
        iotApplicationTypeRepository.deleteById(iotApplicationType.getId());

    }
    
    
    @SuppressWarnings("rawtypes")
    @Autowired	
	static RedisTemplate redisTemplate;
    
    RedisAtomicLong resourceIdSeqCounter = null;
    
    /**
     * Source of the device ID sequence, used by findResourceSecret and the getSeq family.
     */
    @Resource
    private RedisCacheUtil redisCacheUtil;
    
    private long getRedisResourceIdSeq() {
    	
    	resourceIdSeqCounter = new RedisAtomicLong("resourceIdSeq",
    			redisTemplate.getConnectionFactory());
    	
		return  resourceIdSeqCounter.getAndIncrement();
	}

    /**
     * 获取secret
     */
    @Override
    public ResourceSecret findResourceSecret() {
        ResourceSecret resourceSecret = new ResourceSecret();
        String resourceId = "0";
        try {
            resourceId = redisCacheUtil.getResourceIdSeq();
            int count = terminalRepository.countByResourceId(resourceId);
            if (count != 0) {
                return findResourceSecret();
            }
           
        } catch (Exception e) {
            throw new BaseException("Redis获取设备ID失败");
        }
        
        String resourceSecretStr = UUID.randomUUID().toString().replace("-", "");
        resourceSecret.setResourceId(String.valueOf(resourceId));
        resourceSecret.setResourceSecret(resourceSecretStr);

        return resourceSecret;
    }


    /**
     * 按管理状态和在线状态统计设备数
     */
    @Override
    public List<TerminalStateDto> findResourceStatusStatistics(TerminalDto terminalDto) {
        
        CheckSqlInjection.checkObject(terminalDto);
        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }

        // 对设备特殊授权
        StringBuilder sqlDevice = new StringBuilder("");
        // 对组织特殊授权
        StringBuilder sqlOrg = new StringBuilder("");
        if (iotSecSessionUser != null) {
            if (iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0) {
                String ids = "";
                for (String resId : iotSecSessionUser.getPrivObject()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids += "," + resId;
                    }
                }

                sqlDevice.append(" r.RESOURCE_ID  in ( ").append(ids).append(")");
            }

            if (iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0) {
                String ids = "";
                for (String orgId : iotSecSessionUser.getPrivOrg()) {
                    if (ids.equals("")) {
                        ids = orgId + "";
                    } else {
                        ids += "," + orgId;
                    }
                }

                sqlOrg.append("  r.ORG_ID  in ( ").append(ids).append(")");
            }

        }
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select  r.MGMT_STATE resState,rcsv.DISPLAY_VALUE resStateDisplay "
                + ",rcsv.CODE resStateCode, count(1) stateCount \n");
        sqlValue.append("FROM aiot.res_terminal r \n");
        sqlValue.append("left join rb_cha_spec_val rcsv "
                + " on r.MGMT_STATE  = rcsv.CHA_SPEC_VAL_ID where 1=1 \n");

        if (terminalDto != null) {

            if (!StringUtils.isEmpty(terminalDto.getSpecId())) {
                // specId is appended as literal text, and the same filter is repeated in the
                // second half so that both counts cover the same devices.
                sqlValue.append(" and r.spec_id = ").append(terminalDto.getSpecId());
            }

        }
        
        // 设备特殊授权 || 组织特殊授权
        if (!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")) {
            sqlValue.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }
        // 设备特殊授权
        else if (!sqlDevice.toString().equals("")) {
            sqlValue.append(" and (").append(sqlDevice).append(")");
        }
        // 组织特殊授权
        else if (!sqlOrg.toString().equals("")) {
            sqlValue.append(" and (").append(sqlOrg).append(")");
        }

      
        
        sqlValue.append(" group by r.MGMT_STATE ,rcsv.CODE ,rcsv.DISPLAY_VALUE\n");
        sqlValue.append("union \n");
        sqlValue.append("select  r.RES_STATE ,rcsv2.DISPLAY_VALUE RES_STATE_display "
                + ",rcsv2.CODE ,count(1) RES_STATE_count \n");
        sqlValue.append("FROM aiot.res_terminal r \n");
        sqlValue.append("left join rb_cha_spec_val rcsv2 "
                + "on r.RES_STATE  = rcsv2.CHA_SPEC_VAL_ID where 1=1 \n");
        if (terminalDto != null) {

            if (!StringUtils.isEmpty(terminalDto.getSpecId())) {
                sqlValue.append(" and r.spec_id = ").append(terminalDto.getSpecId());
            }

        }
        // 设备特殊授权 || 组织特殊授权
        if (!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")) {
            sqlValue.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }
        // 设备特殊授权
        else if (!sqlDevice.toString().equals("")) {
            sqlValue.append(" and (").append(sqlDevice).append(")");
        }
        // 组织特殊授权
        else if (!sqlOrg.toString().equals("")) {
            sqlValue.append(" and (").append(sqlOrg).append(")");
        }
        
        sqlValue.append(" group by r.RES_STATE ,rcsv2.CODE,rcsv2.DISPLAY_VALUE ");



        String sqlStr = sqlValue.toString();
        Query query = entityManager.createNativeQuery(sqlStr);

        query.unwrap(SQLQuery.class)
        .addScalar("resState", StandardBasicTypes.STRING)
        .addScalar("resStateDisplay", StandardBasicTypes.STRING)
        .addScalar("resStateCode", StandardBasicTypes.STRING)
        .addScalar("stateCount", StandardBasicTypes.LONG)
        .setResultTransformer(Transformers.aliasToBean(TerminalStateDto.class));
        List<TerminalStateDto> list = query.getResultList();

        if (list != null && list.size() != 0) {
            return list;
        } else {
            return null;
        }

    }

    /**
     * Returns the next sequence value without checking whether a device already holds it, unlike
     * findResourceSecret. Failures are logged and rethrown.
     */
    @Override
    public String getSeq() {
        String resourceId = "0";
        try {
            resourceId = redisCacheUtil.getResourceIdSeq();
           
        } catch (Exception e) {
        	log.error(e.getMessage());
            throw new BaseException("获取设备ID失败");
        }
    	
    	return resourceId;
    	
    }
    
    @Override
    public Object getSeqByKey(String key) {
        try {
            return redisCacheUtil.getValueByKey(key);
           
        } catch (Exception e) {
        	log.error(e.getMessage());
            throw new BaseException("获取设备ID 失败");
        }
    	
    }
    
    
    /**
     * Stores seq under the given key through RedisCacheUtil, for example to set the point from
     * which later IDs are drawn.
     */
    @Override
    public void setResourceIdSeqStartingValue(String key, Long seq) {
        
        try {
             
            redisCacheUtil.setValueByKey(key, seq);
           
        } catch (Exception e) {
            throw new BaseException("初始化设备ID 失败");
        }
    	
    }


    @Override
    public Terminal findByResourceIdAndCustomerId(String resourceId, Long customerId) {

        return terminalRepository.findByResourceIdAndCustomerId(resourceId, customerId);
    }


    /**
     * True means no other device in the same spec has this SN. On update, the device's own ID is
     * excluded, so an unchanged SN passes.
     */
    @Override
    public Boolean checkTerminalSN(Terminal terminal) {
        List<Terminal> results = null;
        if (terminal.getResourceId() == null) {
            results = terminalRepository.findBySpecIdAndTerminalSN(terminal.getSpecId(), 
                    terminal.getTerminalSN());
        } else {
            results = terminalRepository.findBySpecIdAndTerminalSNAndResourceIdNot(terminal.getSpecId(), 
                    terminal.getTerminalSN(), terminal.getResourceId());
        }
        if (results != null && results.size() > 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Same true-means-unique rule as checkTerminalSN, but across all specs. An empty IMEI always
     * passes. Without a resourceId, a single lookup by IMEI is wrapped into a one-element list.
     */
    public Boolean checkTerminalImei(Terminal terminal) {
        if (StringUtils.isEmpty(terminal.getImei())) {
            return true;
        }
        
        List results = null;
        if (terminal.getResourceId() == null) {
            Terminal existingTerminal = terminalRepository.findByImei(terminal.getImei());
            if(existingTerminal!=null) {
                results =new ArrayList<Terminal>();
                results.add(existingTerminal);
            }
        } else {
            results = terminalRepository.findByImeiAndResourceIdNot(terminal.getImei(), 
                    terminal.getResourceId());
        }
        
        if (results != null && results.size() > 0) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * 根据productId以及在离线状态获取设备信息
     */
    @Override
    public List<Terminal> findOnlineTerminalsBySpecId(Long specId, Long resState) {
        
        return terminalRepository.findBySpecIdAndResourceState(specId, resState);
    }

    @Override
    public int countBySpecId(Long specId) {
     
        return terminalRepository.countBySpecId(specId);
    }


    @Override
    public int countBySpecIdAndResourceState(Long specId, Long resState) {
        
        return terminalRepository.countBySpecIdAndResourceState(specId, resState);
    }

    @Override
    public int countBySpecIdAndCreateDateContains(Long specId, Date createDate) {
        return terminalRepository.countBySpecIdAndCreateDateAfter(specId, createDate);
    }

    @Override
    public Terminal findTerminalByImei(String imei) {
        if (StringUtils.isEmpty(imei)) {
            throw new BaseException(TerminalConsts.EXCEPTION_MSG_INVALID_PARAMENTER);
        }
        return terminalRepository.findByImei(imei);
    }

    /**
     * Returns IMEI_LENGTH_WRONG unless the length lies within the TerminalConsts bounds
     * (inclusive). It returns IMEI_EXIST when another device already uses the IMEI, excluding the
     * device's own ID on update, and IMEI_RIGHT otherwise.
     */
    @Override
    public int checkIMEI(Terminal terminal) {
        if ( terminal.getImei().length() >= TerminalConsts.IMEI_LENGTH_15 &&
                terminal.getImei().length() <=  TerminalConsts.IMEI_LENGTH_17 ) {
            
            if( terminal.getResourceId() == null ) {
                // 判断IMEI 是否存在
                if (terminalRepository.findByImei(terminal.getImei()) != null) {
                    return TerminalConsts.IMEI_EXIST;
                } 
            }else {
                List<Terminal> results = terminalRepository.findByImeiAndResourceIdIsNot(
                        terminal.getImei(), terminal.getResourceId());
                if(results!= null && results.size() >0) {
                    return TerminalConsts.IMEI_EXIST;
                }
            }
            
        }else {
            return TerminalConsts.IMEI_LENGTH_WRONG;
        }
        return TerminalConsts.IMEI_RIGHT;
    }

    /**
     * User name, password and resourceId must all be non-empty. The secret is read from the record
     * found by resourceId, and "" is returned when none exists.
     */
    @Override
    public String findResourceSecretByUserAuth(TerminalSecretDto terminalSecretDto, Map<String, String> headerMap) {
        if (terminalSecretDto == null || StringUtils.isEmpty(terminalSecretDto.getUserName()) 
                || StringUtils.isEmpty(terminalSecretDto.getPassWord()) 
                || StringUtils.isEmpty(terminalSecretDto.getResourceId())) {
            throw new BaseException("参数不得为空!");
        }

        Terminal terminal = null;

        String resourceSecret = "";
        terminal = findTerminalSimpleByResoureId(terminalSecretDto.getResourceId());

        if (terminal != null) {
            resourceSecret =  terminal.getResourceSecret();
        }

        return resourceSecret;
    }

    /**
     * A null specId counts across all specs.
     */
    @Override
    public int countBySpecIdAndResourceStateViaSQL(Long specId, Long resourceState) {
        if(specId==null) {
            return terminalRepository.countByResourceStateViaSQL(resourceState);
        }
        return terminalRepository.countBySpecIdAndResourceStateViaSQL(specId, resourceState);
    }

    @Override
    public int countBySpecIdAndMgmtStateViaSQL(Long specId, Long mgmtStatus) {
        if(specId==null) {
            return terminalRepository.countByMgmtStateViaSQL(mgmtStatus);
        }
        return terminalRepository.countBySpecIdAndMgmtStateViaSQL(specId, mgmtStatus);
    }

    /**
     * A null createDate counts all devices of the spec, without a date filter.
     */
    @Override
    public int countBySpecIdAndCreateDateViaSQL(Long specId, String createDate) {
        if(createDate == null){
            return terminalRepository.countBySpecIdViaSQL(specId);
        }
        return terminalRepository.countBySpecIdAndCreateDateViaSQL(specId,createDate);
    }

    @Override
    public int countBySpecIdViaSQL(Long specId) {
        return terminalRepository.countBySpecIdViaSQL(specId);
    }

    /**
     * Matches devices whose creation date, truncated by DATE(), equals the bound createDate. The
     * optional specId is written into the SQL as quoted text. Only resourceId is filled on each
     * returned Terminal.
     */
    @Override
    public List<Terminal> findTerminalBySpecIdAndCreateDateViaSQL(Long specId, String createDate) {
        CheckSqlInjection.checkObject(createDate);
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select res.RESOURCE_ID resourceId");
        StringBuilder sqlFrom = new StringBuilder();
        sqlFrom.append(" from res_terminal res ");
        StringBuilder sqlParam = new StringBuilder();
        sqlParam.append(" where 1=1 AND DATE(res.CREATE_DATE) = :createDate");
    
        if (!StringUtils.isEmpty(specId)) {
            sqlParam.append(" and  ( res.SPEC_ID ='").append(specId).append(" ')");
        }

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        query.setParameter("createDate", createDate);
        query.unwrap(SQLQuery.class).addScalar("resourceId", StandardBasicTypes.STRING)
                .setResultTransformer(Transformers.aliasToBean(Terminal.class));
        
        return query.getResultList();
    }

    /**
     * Counts every row, logically deleted ones included. The driver's numeric type is read through
     * Number to produce an int.
     */
    @Override
    public int countViaSQL() {
        Query query = entityManager.createNativeQuery("select count(1) from res_terminal");
        return ((Number) query.getSingleResult()).intValue();
    }

    /**
     * Produces one row per creation day in "YYYY-MM-DD" form with its device count, newest day
     * first. Returns null when the table is empty.
     */
    @Override
    public List<TrendsDto> findTerminalsOrderByCreateDateViaSQL() {
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select  " +
           " " +
           "DATE_FORMAT(f.create_date,'%Y-%m-%d') days,count(*) as count from res_terminal f   group by days order by days desc; ");
        String sqlStr = sqlValue.toString();
        Query query = entityManager.createNativeQuery(sqlStr);

        query.unwrap(SQLQuery.class)
        .addScalar("days", StandardBasicTypes.STRING)
        .addScalar("count", StandardBasicTypes.LONG)
        .setResultTransformer(Transformers.aliasToBean(TrendsDto.class));
        List<TrendsDto> list = query.getResultList();

        if (list != null && list.size() != 0) {
            return list;
        } else {
            return null;
        }
    }

    /**
     * True when the input is empty or the listed devices share at most one distinct spec; unknown
     * IDs add no rows, so no match also returns true. Example: "1,2" both on spec 5 gives one row
     * → true. Two or more specs throw instead of returning false.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public boolean checkSameProduct(String resourceIds) {
        if (StringUtils.isEmpty(resourceIds)) {
            return true;
        }
        CheckSqlInjection.checkObject(resourceIds);
       
        String[] idArr = resourceIds.split(",");

        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append( "SELECT distinct SPEC_ID FROM res_terminal t "
                + "where t.RESOURCE_ID  in (:ids)");
 
        String sqlStr = sqlValue.toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        query.unwrap(SQLQuery.class).setParameterList("ids", Arrays.asList(idArr));

        List list = query.getResultList();
        if (list != null && list.size() <= 1) {
            return true;
        } else {
            throw new BaseException(TerminalConsts.TERMINALS_NOT_SAME_PRODUCT);
        }
    }

    /**
     * The inner joins drop devices whose spec or state values are missing. The customer list is
     * bound as a parameter list, while specId is inlined as text. Access uses the grant clauses
     * only. The result is a list of Terminal beans with five fields filled.
     */
    @Override
    public List<Terminal> findTerminalViaSQL(TerminalDto terminalDto) {
        
        CheckSqlInjection.checkObject(terminalDto);
        IotSecSessionUser iotSecSessionUser = null;
        try {
            iotSecSessionUser = IotSessionManager.getInstance().getSession().getIotSecSessionUser();
        } catch (Exception e) {
            log.error("用户权限获取失败");
            throw new BaseException("用户权限获取失败");
        }

        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select r.RESOURCE_ID as resourceId,r.resource_name as resourceName,rv1.DISPLAY_VALUE as resourceStateDisplay,rv2.DISPLAY_VALUE as mgmtStateDisplay,cs.SPEC_NAME as specName from res_terminal r \n"
                + "INNER JOIN cb_spec cs on r.SPEC_ID = cs.SPEC_ID INNER JOIN rb_cha_spec_val rv2 on r.MGMT_STATE = rv2.CHA_SPEC_VAL_ID INNER JOIN rb_cha_spec_val rv1 on r.RES_STATE = rv1.CHA_SPEC_VAL_ID ");

        StringBuilder sqlFrom = new StringBuilder("");

        StringBuilder sqlParam = new StringBuilder();
        Map<String, Object> params = new HashMap<String, Object>();
        sqlParam.append(" where 1=1 ");
        if (terminalDto.getCustomerIdList() != null && terminalDto.getCustomerIdList().length != 0) {
            sqlParam.append(" and r.cust_id in ( :customerIdList )");
            params.put("customerIdList", Arrays.asList(terminalDto.getCustomerIdList()));
        }
        if (!StringUtils.isEmpty(terminalDto.getSpecId())) {
            sqlParam.append(" and  ( r.SPEC_ID ='").append(terminalDto.getSpecId()).append(" ')");
        }
        if(!StringUtils.isEmpty(terminalDto.getResourceIdOrNa())) {
            sqlParam.append(" and  ( r.resource_Id = :resourceIdOrNa")
            .append(" or r.resource_name like :resourceNameLike )");
            params.put("resourceIdOrNa", terminalDto.getResourceIdOrNa());
            params.put("resourceNameLike", "%" + terminalDto.getResourceIdOrNa() + "%");
        }
        if(!StringUtils.isEmpty(terminalDto.getMgmtState())) {
            sqlParam.append(" and  ( r.MGMT_STATE = :mgmtState)");
            params.put("mgmtState", terminalDto.getMgmtState());
        }
        if(!StringUtils.isEmpty(terminalDto.getResourceState())) {
            sqlParam.append(" and  ( r.RES_STATE = :resourceState)");
            params.put("resourceState", terminalDto.getResourceState());
        }
        
        // 对设备特殊授权
        StringBuilder sqlDevice = new StringBuilder("");
        // 对组织特殊授权
        StringBuilder sqlOrg = new StringBuilder("");
        if (iotSecSessionUser != null) {
            if (iotSecSessionUser.getPrivObject() != null && iotSecSessionUser.getPrivObject().size() != 0) {
                String ids = "";
                for (String resId : iotSecSessionUser.getPrivObject()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids += "," + resId;
                    }
                }

                sqlDevice.append(" r.RESOURCE_ID  in ( ").append(ids).append(")");
            }

            if (iotSecSessionUser.getPrivOrg() != null && iotSecSessionUser.getPrivOrg().size() != 0) {
                String ids = "";
                for (String orgId : iotSecSessionUser.getPrivOrg()) {
                    if (ids.equals("")) {
                        ids = orgId + "";
                    } else {
                        ids += "," + orgId;
                    }
                }

                sqlOrg.append("  r.ORG_ID  in ( ").append(ids).append(")");
            }

        }

        // 设备特殊授权 || 组织特殊授权
        if (!sqlDevice.toString().equals("") && !sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(" or ").append(sqlOrg).append(")");
        }
        // 设备特殊授权
        else if (!sqlDevice.toString().equals("")) {
            sqlParam.append(" and (").append(sqlDevice).append(")");
        }
        // 组织特殊授权
        else if (!sqlOrg.toString().equals("")) {
            sqlParam.append(" and (").append(sqlOrg).append(")");
        }

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        Query query = entityManager.createNativeQuery(sqlStr);

        query.unwrap(SQLQuery.class)
        .addScalar("resourceId", StandardBasicTypes.STRING)
        .addScalar("resourceName", StandardBasicTypes.STRING)
        .addScalar("resourceStateDisplay", StandardBasicTypes.STRING)
        .addScalar("mgmtStateDisplay", StandardBasicTypes.STRING)
        .addScalar("specName", StandardBasicTypes.STRING)
        .setResultTransformer(Transformers.aliasToBean(Terminal.class));
        setQueryParameters(query, params);
        return query.getResultList();
    }

    /**
     * The inner joins require the spec, its category and its type value to exist. Otherwise no row
     * comes back and the method returns null, and the first row is used when several match.
     */
    @Override
    public TopologicDto findTerminalTopDtoViaSQL(String resourceId) {
       
        CheckSqlInjection.checkObject(resourceId);
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select r.RESOURCE_ID id, r.resource_name name,rc.DISPLAY_VALUE type, r.RES_STATE state,rrsc."
                + "CATEGORY_NAME categoryName,rr.category_id categoryId  from res_terminal r \n"
                + "inner JOIN res_resource_spec rr on rr.SPEC_ID = r.SPEC_ID \n"
                + "inner join res_resource_spec_category rrsc on rr.CATEGORY_ID  = rrsc.CATEGORY_ID  \n"
                + "inner join rb_cha_spec_val rc on rc.CHA_SPEC_VAL_ID = rr.RES_SPEC_TYPE\n"
                + " where RESOURCE_ID = :resourceId");
        String sqlStr = sqlValue.toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        query.setParameter("resourceId", resourceId);
        query.unwrap(SQLQuery.class)
        .addScalar("id", StandardBasicTypes.STRING)
        .addScalar("name", StandardBasicTypes.STRING)
        .addScalar("state", StandardBasicTypes.LONG)
        .addScalar("type", StandardBasicTypes.STRING)
        .addScalar("categoryId", StandardBasicTypes.STRING)
        .addScalar("categoryName", StandardBasicTypes.STRING)
        .setResultTransformer(Transformers.aliasToBean(TopologicDto.class));
        List<TopologicDto> topologicDtos = query.getResultList();
        if (topologicDtos !=null && topologicDtos.size() != 0) {
            return topologicDtos.get(0);
        }else {
            return null;
        }
    }

    /**
     * Produces one row per spec whose devices have the fixed RES_STATE code, named by the spec ID,
     * plus a row named "allOnline" holding the overall count for that code.
     */
    @Override
    public List<CountDto> countOnlineTerminal() {
        StringBuilder sqlValue = new StringBuilder();
        sqlValue.append("select SPEC_ID name,count(1) countValue from  aiot.res_terminal t where t.RES_STATE  = "
                + "'701008001'\n"
                + "group by t.SPEC_ID \n"
                + "\n"
                + "union \n"
                + "\n"
                + "select 'allOnline' name ,count(1) countValue from  aiot.res_terminal t where t.RES_STATE  = '701008001'");
        String sqlStr = sqlValue.toString();
        Query query = entityManager.createNativeQuery(sqlStr);
        query.unwrap(SQLQuery.class)
        .addScalar("name", StandardBasicTypes.STRING)
        .addScalar("countValue", StandardBasicTypes.LONG)
        .setResultTransformer(Transformers.aliasToBean(CountDto.class));
        return query.getResultList();
    }

    @Override
    public void deleteBatchTerminal(List<String> ids) {

        terminalRepository.deleteBatch(ids);
        
    }

    @Override
    public int updateTerminalViaSQL(Terminal terminalOld) {
        return terminalRepository.updateTerminal(terminalOld);
    }

    @Override
    public String findResourceNameById(String resourceId) {
        return terminalRepository.findResourceNameById(resourceId);
    }

    /**
     * Counts all rows through the repository, logically deleted devices included.
     */
    @Override
    public long countTerminal() {
        return terminalRepository.count();
    }

    /**
     * 修改设备对应地址
     */
    @Override
    public Long updateTerminalPosition(TerminalPositionDto terminalPositionDto) {
        Terminal terminal = terminalRepository.findById(terminalPositionDto.getResourceId())
                .orElse(null);
        if (terminal == null) {
            log.error("updateTerminalPosition is error: Terminal is null");
            return null;
        }
        
        TerminalPosition terminalPosition = null;
        if (terminal.getPositionId() != null) {
            try {
                terminalPosition = terminalPositionService.findByPositionId(terminal.getPositionId());
            } catch (Exception e) {
                terminalPosition = null;
            }
        }
        if (terminalPosition == null) {
            terminalPosition = new TerminalPosition();
            terminalPosition.setLongitude(terminalPositionDto.getLongitude());
            terminalPosition.setLatitude(terminalPositionDto.getLatitude());
            terminalPosition.setHeight(terminalPositionDto.getHeight());
            terminalPosition.setProvince(terminalPositionDto.getProvince());
            terminalPosition = terminalPositionService.saveTerminalPosition(terminalPosition);
            terminal.setPositionId(terminalPosition.getPositionId());
            terminalRepository.updateTerminal(terminal);
        } else {
            terminalPosition.setLongitude(terminalPositionDto.getLongitude());
            terminalPosition.setLatitude(terminalPositionDto.getLatitude());
            terminalPosition.setHeight(terminalPositionDto.getHeight());
            terminalPosition.setProvince(terminalPositionDto.getProvince());
            terminalPosition = terminalPositionService.saveTerminalPosition(terminalPosition);
        }
        return terminalPosition.getPositionId();
    }
    
}
