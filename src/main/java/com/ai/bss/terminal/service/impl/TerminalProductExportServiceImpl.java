/*
 * Exports the products that match a name or id as a CSV download. Products come from
 * TerminalProductService, are reversed, and become one comma-joined line each. ExportCsvUtils
 * writes the lines under a fixed header and a file name that carries the current time. A failed
 * export is only logged.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.bss.infrastructure.util.DateUtils;
import com.ai.bss.infrastructure.util.ExportCsvUtils;
import com.ai.bss.resource.spec.dto.ResourceSpecDto;
import com.ai.bss.terminal.service.TerminalProductExportService;
import com.ai.bss.terminal.service.TerminalProductService;
import com.ai.bss.terminal.utils.CharacterValueMapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class TerminalProductExportServiceImpl implements TerminalProductExportService{

	private static final Logger log = LoggerFactory.getLogger(TerminalProductExportServiceImpl.class);
	
	@Autowired
	TerminalProductService terminalProductService;
	@Autowired
	CharacterValueMapUtil characterValueMapUtil;
	
	@Override
	public void exportTerminalProductList(String specName, HttpServletResponse response) {
		ResourceSpecDto resourceSpecDtoTemp = new ResourceSpecDto();
		resourceSpecDtoTemp.setSpecIdOrName(specName);//设置产品名称
		
		//执行查询并获取list
		List<ResourceSpecDto> resourceSpecDtoList = terminalProductService.findResourceSpecBySpecIdOrName(resourceSpecDtoTemp, null);
		// Reverses the list in place, so rows come out in the opposite of query order. The list
		// must not be null here.
		Collections.reverse(resourceSpecDtoList);//反转list
		
		List<String> csvList = new ArrayList<>();
		// For a List, isEmpty(Object) is true only for null, so an empty list still produces a
		// file containing just the header.
		if (!StringUtils.isEmpty(resourceSpecDtoList)) {
			//循环写入数据
			for(ResourceSpecDto resourceSpecDto:resourceSpecDtoList) {
				// Null text fields become empty, and a null terminalCount becomes 0. Each line
				// ends with a comma, so spec 12 with every other field null gives "12,,,,,0,,".
				StringBuffer lineData = new StringBuffer()
						.append(resourceSpecDto.getSpecId()).append(",")
						.append(resourceSpecDto.getSpecName()==null?"":resourceSpecDto.getSpecName()).append(",")
						.append(resourceSpecDto.getDeviceModel()==null?"":resourceSpecDto.getDeviceModel()).append(",")
						.append(resourceSpecDto.getProductKey()==null?"":resourceSpecDto.getProductKey()).append(",")
						.append(resourceSpecDto.getPhysicalProtocolDisplay()==null?"":resourceSpecDto.getPhysicalProtocolDisplay()).append(",")
						.append(resourceSpecDto.getTerminalCount()==null?0:resourceSpecDto.getTerminalCount().intValue()).append(",")
						.append(resourceSpecDto.getCreateDateStr()==null?"":resourceSpecDto.getCreateDateStr()).append(",");
				csvList.add(lineData.toString());
				
			}
			String sTitle = "产品ID,产品名称,产品型号,产品密钥,通讯协议,设备数,添加时间";
			String fileName = "物联网产品管理导出结果_"+DateUtils.getCurFullDateString()+".csv";
			// exportFile returns false on failure; the caller only gets a log entry, not an
			// exception.
			if (!ExportCsvUtils.exportFile(fileName, sTitle, csvList, 1000000, response)) {
				log.error("生成csv文件失败");
			}
		}
	}

}
