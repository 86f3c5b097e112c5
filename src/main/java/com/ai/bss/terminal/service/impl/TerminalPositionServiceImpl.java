/*
 * Keeps terminal positions (latitude/longitude rows) and the positionId that links a terminal to
 * its row. Device events and web calls create or update positions, then write the position id back
 * onto the matching terminal. Deletes clear that id from every terminal that points at the row.
 * Two native SQL queries list terminals joined with their position, spec icon and state display
 * text; one of them keeps only coordinates inside a fixed box. Repository and terminal-service
 * failures are mostly rethrown as BaseException carrying a TerminalConsts message.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.bss.infrastructure.util.CheckSqlInjection;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.TerminalPositionDto;
import com.ai.bss.terminal.event.model.EventPosition;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalPosition;
import com.ai.bss.terminal.repository.TerminalPositionRepository;
import com.ai.bss.terminal.service.TerminalPositionService;
import com.ai.bss.terminal.service.TerminalService;
import com.ai.bss.terminal.utils.EventPositionToTerminalPositionUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class TerminalPositionServiceImpl implements TerminalPositionService{
	private static final Logger log = LoggerFactory.getLogger(TerminalPositionServiceImpl.class);
	
	@Autowired
	TerminalPositionRepository terminalPositionRepository;
	
	@Autowired
	TerminalEventService terminalEventService;
	
	@Autowired
	TerminalService terminalService;
	
	@Autowired
	ResourceSpecService resourceSpecService;
	
	@Autowired
	EntityManager entityManager;
	
	/**
	 * Both latitude and longitude must be present, or TERMINAL_POSITION_ERROR is thrown. In the
	 * new-position branch, order matters: the position is saved first so that the id returned by
	 * the save can be stored on the terminal.
	 */
	@Override
	@Transactional
	public void saveTerminalEventPosition(Long siteId, String eventPosition) throws BaseException {
		TerminalPosition terminalPosition = new TerminalPosition();
		// The text is a terminal event as JSON (as in TerminalEventUploadServiceImpl.saveTerminalEventData):
		// its resourceId names the device, its eventPosition the place.
		TerminalEvent terminalEvent = JSONObject.parseObject(eventPosition, TerminalEvent.class);
		EventPosition position = new EventPosition();
		Terminal terminal = new Terminal();
		
		// A null parse result is rejected before any field is read.
		if(terminalEvent == null) {
			throw new BaseException(TerminalConsts.TERMINAL_EVENT_NULL);
		}
		if(terminalEvent.getEventPosition() == null) {
			throw new BaseException(TerminalConsts.EVENT_POSTION_NULL);
		}
		
		position = terminalEvent.getEventPosition();
		if(position.getLatitude() != null && position.getLongitude() != null) {
		
		// Copies the event's coordinates into the fresh TerminalPosition, which has no id yet.
		terminalPosition = EventPositionToTerminalPositionUtil.EventPositionToTerminalPosition(terminalPosition,position);
		
		
		
		try {
			// A failed lookup becomes FIND_TERMINAL_FAILED, and the exception's details are
			// dropped.
			terminal = terminalService.findTerminalSimpleByResoureId(terminalEvent.getResourceId());
		} catch (Exception e) {
			throw new BaseException(TerminalConsts.FIND_TERMINAL_FAILED);
		}
		
		
		// StringUtils.isEmpty on a non-String is true for null, so any terminal with a positionId
		// takes the update branch.
		if(!StringUtils.isEmpty(terminal.getPositionId()))
		{
			//已经有点位了
			//更新点位
			terminalPosition.setPositionId(terminal.getPositionId());
			try {
				terminalPosition = terminalPositionRepository.save(terminalPosition);
			} catch (Exception e) {
				throw new BaseException(TerminalConsts.SAVE_TERMINAL_POSITION_FAILED);
			}
		}else{
			//还没有点位	
			//保存设备点位
			terminalPosition = terminalPositionRepository.save(terminalPosition);
			terminal.setPositionId(terminalPosition.getPositionId());
			terminalService.saveTerminal(terminal);
			
		}
		
		}else {
			// Reached when either coordinate is null.
			throw new BaseException(TerminalConsts.TERMINAL_POSITION_ERROR);
		}

	}


	/**
	 * Deletes the position row, then sets positionId to null on every terminal that still refers
	 * to it, so none keeps an id whose row is gone.
	 */
	@Override
	@Transactional
	public void deleteTerminalPosition(Long positionId) throws BaseException {
		
		// For a Long, isEmpty is true only for null.
		if(StringUtils.isEmpty(positionId))
		{
			throw new BaseException(TerminalConsts.TERMINAL_POSITIONID_NULL);
		}
		
		try {
			terminalPositionRepository.deleteById(positionId);
		} catch (Exception e) {
			throw new BaseException(TerminalConsts.DELETE_TERMINAL_POSITION_FAILED);
		}
		List<Terminal> terminalList = new ArrayList<Terminal>();
		try {
			terminalList = terminalService.findByPositionId(positionId);
		} catch (Exception e) {
			throw new BaseException(TerminalConsts.FIND_TERMINAL_FAILED);
		}
		// An empty list skips the loop; a failed save of any terminal stops the loop at that
		// terminal.
		if(terminalList.size() != 0)//数组长度不为零，需要置空positionId
		{
			for(Terminal terminal:terminalList)
			{
				terminal.setPositionId(null);
				try {
					terminalService.saveTerminal(terminal);
				} catch (Exception e) {
					throw new BaseException(TerminalConsts.SAVE_TERMINAL_POSITION_FAILED);
				}
			}
		}
	}

	/**
	 * A null id returns null, but an id with no row throws FIND_TERMINAL_POSITION_NULL. Callers
	 * must handle both outcomes.
	 */
	@Override
	public TerminalPosition findByPositionId(Long positionId) throws BaseException {
		TerminalPosition terminalPosition = new TerminalPosition();
		if(StringUtils.isEmpty(positionId))
		{
			return null;
		}
		try {
			 terminalPosition = terminalPositionRepository.findByPositionId(positionId);
		} catch (Exception e) {
			throw new BaseException(TerminalConsts.FIND_TERMINAL_POSITION_FAILED);
		}
		if(!StringUtils.isEmpty(terminalPosition))
		{
			return terminalPosition;
		}else {
			throw new BaseException(TerminalConsts.FIND_TERMINAL_POSITION_NULL);
		}
		
	}

	
	/**
	 * Existence is checked first. An id with no row throws inside findByPositionId. A null id
	 * makes findByPositionId return null, which the check below turns into
	 * FIND_TERMINAL_POSITION_NULL. saveAndFlush then writes the whole given entity at once.
	 */
	@Override
	public void updateByTerminalPosition(TerminalPosition terminalPosition) throws BaseException {
		TerminalPosition existingPosition = new TerminalPosition();
		if(StringUtils.isEmpty(terminalPosition))
		{
			throw new BaseException(TerminalConsts.WEB_TERMINAL_POSITION_NULL);
		}
		existingPosition = findByPositionId(terminalPosition.getPositionId());
		if(StringUtils.isEmpty(existingPosition))
		{
			throw new BaseException(TerminalConsts.FIND_TERMINAL_POSITION_NULL);
		}
		
		
		try {
			terminalPositionRepository.saveAndFlush(terminalPosition);
		} catch (Exception e) {
			throw new BaseException(TerminalConsts.UPDATE_TERMINAL_POSITION_FAILED);
		}
	}
	
	/**
	 * Saves a position from the web and links it to the terminal named by its resourceId. If no
	 * terminal is found, the saved position stays unlinked.
	 */
	@Override
	public void saveTerminalPositionByWeb(TerminalPosition terminalPosition) throws BaseException
	{	
		if(StringUtils.isEmpty(terminalPosition))
		{
			throw new BaseException(TerminalConsts.WEB_TERMINAL_POSITION_NULL);
		}
		// resourceId is read before the save, because the save reassigns terminalPosition to the
		// returned entity.
		String resourceId = terminalPosition.getResourceId();
		try {
			terminalPosition = terminalPositionRepository.save(terminalPosition);
		} catch (Exception e) {
			throw new BaseException(TerminalConsts.SAVE_TERMINAL_POSITION_FAILED);
		}
		Terminal terminal = null;
		// This lookup is not wrapped, so its exceptions propagate as-is.
		terminal = terminalService.findTerminalSimpleByResoureId(resourceId);
		if(!StringUtils.isEmpty(terminal))
		{
			//如果不为空，保存设备的点位id
			terminal.setPositionId(terminalPosition.getPositionId());
			try {
				terminalService.saveTerminal(terminal);
			} catch (Exception e) {
				throw new BaseException(TerminalConsts.SAVE_TERMINAL_FAILED);
			}
		}
		
		
		
		
	}

	@Override
	public List<TerminalPositionDto> queryPositionInfoList(TerminalPositionDto terminalPositionDto) throws BaseException {
		return getTerminalPositionList(terminalPositionDto);
	}

	/**
	 * "where 1=1" lets every optional filter start with "and". The left joins keep terminals that
	 * have no position, whose latitude and longitude come back null. Each filter is appended and
	 * bound under the same non-empty test, so every named placeholder in the SQL gets a value;
	 * changing one test without the other breaks the query.
	 */
	private List<TerminalPositionDto> getTerminalPositionList(TerminalPositionDto terminalPositionDto) {
		
		CheckSqlInjection.checkObject(terminalPositionDto);
		
		StringBuilder sqlValue = new StringBuilder(
			"select t.RESOURCE_ID resourceId ," + 
			"t.SPEC_ID resourceSpecId," +
			"p.LATITUDE latitude," + 
			"p.LONGITUDE longitude," + 
			"t.resource_name resourceName," + 
			"r.icon_url productIconUrl," + 
			"t.RES_STATE resourceState, " +
			"rv.DISPLAY_VALUE resourceStateDisplay ");
		
		
		StringBuilder sqlFrom = new StringBuilder(
			" from res_terminal t " + 
			"left join res_position p on t.POSITION_ID = p.POSITION_ID " + 
			"left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID " +
			"left join cb_spec s on r.spec_id = s.spec_id " + 
			"left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID  " + 
			" ");
		
		
		StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
		
		//查询条件拼接
		if(terminalPositionDto != null) {
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceId())) {
				sqlParam.append(" and  t.RESOURCE_ID = :resourceId");
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceSpecId())) {
				sqlParam.append(" and  t.spec_id = :resourceSpecId");
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceState())) {
				sqlParam.append(" and t.RES_STATE  = :resourceState");
			}
		}
		//SQL语句拼接
		String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
		//sql本地查询
		Query query = entityManager.createNativeQuery(sqlStr);
		//绑定查询条件参数
		if(terminalPositionDto != null) {
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceId())) {
				query.setParameter("resourceId", terminalPositionDto.getResourceId());
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceSpecId())) {
				query.setParameter("resourceSpecId", terminalPositionDto.getResourceSpecId());
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceState())) {
				query.setParameter("resourceState", terminalPositionDto.getResourceState());
			}
		}
		
		// The scalar aliases must match TerminalPositionDto property names for aliasToBean.
		// resourceSpecId maps to Long, and the coordinates map to strings.
		query.unwrap(SQLQuery.class)
		.addScalar("resourceId",StandardBasicTypes.STRING)
		.addScalar("resourceSpecId",StandardBasicTypes.LONG)
		.addScalar("latitude",StandardBasicTypes.STRING)
		.addScalar("longitude",StandardBasicTypes.STRING)
		.addScalar("resourceName",StandardBasicTypes.STRING)
		.addScalar("productIconUrl",StandardBasicTypes.STRING)
		.addScalar("resourceState",StandardBasicTypes.STRING)
		.addScalar("resourceStateDisplay",StandardBasicTypes.STRING)
		.setResultTransformer(Transformers.aliasToBean(TerminalPositionDto.class));
		
		List<TerminalPositionDto> list = query.getResultList();
		
		// Returns an empty list rather than null, so callers can iterate without a check.
		if(list == null || list.size() == 0) {
			return new ArrayList<TerminalPositionDto>();
		}
		
		return list;
	}

	/**
	 * A null argument is only logged at debug level and returns null; otherwise the returns the
	 * entity from the save.
	 */
	@Override
	public TerminalPosition saveTerminalPosition(TerminalPosition terminalPosition) throws BaseException {
		if(StringUtils.isEmpty(terminalPosition))
		{
			log.debug(TerminalConsts.WEB_TERMINAL_POSITION_NULL);
			return null;
		}
		return terminalPositionRepository.save(terminalPosition);
	}
	
	/**
	 * The same query as getTerminalPositionList, plus a coordinate filter.
	 */
	@Override
	public List<TerminalPositionDto> queryPositionInfoListByLiaoning(TerminalPositionDto terminalPositionDto)
			throws BaseException {
		CheckSqlInjection.checkObject(terminalPositionDto);
		
		StringBuilder sqlValue = new StringBuilder(
			"select t.RESOURCE_ID resourceId ," + 
			"t.SPEC_ID resourceSpecId," +
			"p.LATITUDE latitude," + 
			"p.LONGITUDE longitude," + 
			"t.resource_name resourceName," + 
			"r.icon_url productIconUrl," + 
			"t.RES_STATE resourceState, " +
			"rv.DISPLAY_VALUE resourceStateDisplay ");
		
		
		StringBuilder sqlFrom = new StringBuilder(
			" from res_terminal t " + 
			"left join res_position p on t.POSITION_ID = p.POSITION_ID " + 
			"left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID " +
			"left join cb_spec s on r.spec_id = s.spec_id " + 
			"left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID  " + 
			" ");
		
		
		StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
		
		//查询条件拼接
		if(terminalPositionDto != null) {
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceId())) {
				sqlParam.append(" and  t.RESOURCE_ID = :resourceId");
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceSpecId())) {
				sqlParam.append(" and  t.spec_id = :resourceSpecId");
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceState())) {
				sqlParam.append(" and t.RES_STATE  = :resourceState");
			}
		}
		// Drops terminals that have no position or a missing coordinate.
		sqlParam.append(" and p.LATITUDE is not null and p.LONGITUDE is not null ");
		// BETWEEN is inclusive. A row at latitude 41.8 and longitude 123.4 is kept, while latitude
		// 60 or longitude 140 is dropped.
		sqlParam.append("and p.LATITUDE between 3 and 54 and p.LONGITUDE between 73 and 136  ");
		//SQL语句拼接
		String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
		//sql本地查询
		Query query = entityManager.createNativeQuery(sqlStr);
		//绑定查询条件参数
		if(terminalPositionDto != null) {
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceId())) {
				query.setParameter("resourceId", terminalPositionDto.getResourceId());
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceSpecId())) {
				query.setParameter("resourceSpecId", terminalPositionDto.getResourceSpecId());
			}
			if(!StringUtils.isEmpty(terminalPositionDto.getResourceState())) {
				query.setParameter("resourceState", terminalPositionDto.getResourceState());
			}
		}
		
		query.unwrap(SQLQuery.class)
		.addScalar("resourceId",StandardBasicTypes.STRING)
		.addScalar("resourceSpecId",StandardBasicTypes.LONG)
		.addScalar("latitude",StandardBasicTypes.STRING)
		.addScalar("longitude",StandardBasicTypes.STRING)
		.addScalar("resourceName",StandardBasicTypes.STRING)
		.addScalar("productIconUrl",StandardBasicTypes.STRING)
		.addScalar("resourceState",StandardBasicTypes.STRING)
		.addScalar("resourceStateDisplay",StandardBasicTypes.STRING)
		.setResultTransformer(Transformers.aliasToBean(TerminalPositionDto.class));
		
		List<TerminalPositionDto> list = query.getResultList();
		
		if(list == null || list.size() == 0) {
			return new ArrayList<TerminalPositionDto>();
		}
		
		return list;
	} 

}
