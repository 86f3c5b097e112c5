/*
 * Subscribes a device's readable LwM2M resources to observation after it comes online.
 * observeTerminal runs asynchronously and asks TerminalLwm2mService for the device's objects. It
 * walks each object's instances and each instance's resource definitions, and sends one POST per
 * readable resource to the configured client URL. Any exception ends the walk and is only logged,
 * so requests already sent stay sent.
 */
package com.ai.bss.terminal.service.impl;

import com.ai.bss.infrastructure.util.HttpServiceUtil;
import com.ai.bss.resource.spec.dto.Lwm2mResourceDto;
import com.ai.bss.terminal.dto.Lwm2mTerminalInfoDto;
import com.ai.bss.terminal.dto.Lwm2mTerminalInstanceDto;
import com.ai.bss.terminal.dto.Lwm2mTerminalObjectDto;
import com.ai.bss.terminal.service.TerminalLwm2mService;
import com.ai.bss.terminal.service.TerminalObserveProcessService;
import com.ai.bss.terminal.service.TerminalService;

import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class TerminalObserveProcessServiceImpl implements TerminalObserveProcessService{
	private static final Logger log = LoggerFactory.getLogger(TerminalObserveProcessServiceImpl.class);
	
	@Autowired
	TerminalService terminalService;
	@Autowired
	TerminalLwm2mService terminalLwm2mService;
	
	
	/**
	 * The path built below starts with the imei and has no leading slash, so this prefix needs its
	 * own trailing separator; when the property is unset, the literal default becomes the prefix.
	 */
	@Value("${lwm2m.client.url:Empty}")
	private String lwm2mClientUrl;
	@Override
	@Async
	public void observeTerminal(String deviceId,String imei) {
		try {
			//对设备可读(R)的资源节点进行Observe
			Lwm2mTerminalInfoDto lwm2mTerminalInfoDto = new Lwm2mTerminalInfoDto();
			lwm2mTerminalInfoDto.setDeviceId(deviceId);
			// Only deviceId is set on the query DTO, so it is the sole filter for the lookup.
			Lwm2mTerminalInfoDto lwm2mTerminalInfo = terminalLwm2mService.findLwm2mTerminalOjbects(lwm2mTerminalInfoDto);
			String url = "";
			if(lwm2mTerminalInfo != null) {
				List<Lwm2mTerminalObjectDto> lwm2mTerminalObjectList = lwm2mTerminalInfo.getLwm2mTerminalObjectList();
				if(lwm2mTerminalObjectList != null && lwm2mTerminalObjectList.size() != 0) {
					for(Lwm2mTerminalObjectDto lwm2mTerminalObjectDto:lwm2mTerminalObjectList) {
						List<Lwm2mTerminalInstanceDto> lwm2mTerminalInstanceDtoList = lwm2mTerminalObjectDto.getInstanceList();
						// The instance and resource lists are not null-checked, so a null list
						// throws and goes to the catch below, which skips every remaining
						// resource.
						for(Lwm2mTerminalInstanceDto lwm2mTerminalInstanceDto:lwm2mTerminalInstanceDtoList) {
							List<Lwm2mResourceDto> lwm2mResourceDtoList = lwm2mTerminalInstanceDto.getResourcedefs();
							for(Lwm2mResourceDto lwm2mResourceDto:lwm2mResourceDtoList) {
								// This is a substring test, so an operations value of "R" or "RW"
								// qualifies and "W" or "E" does not.
								if(lwm2mResourceDto.getOperations().indexOf("R") !=  -1) {
									// For example, imei "abc", object 3, instance 0 and resource 1
									// give "abc/3/0/1/observe".
									url = imei + "/" + lwm2mTerminalObjectDto.getObjectId() + "/"  +  lwm2mTerminalInstanceDto.getInstanceId() + "/"  +  lwm2mResourceDto.getId() + "/observe";
									log.debug(lwm2mClientUrl + url);
									// The request has no body and its result is ignored; requests
									// run one after another on this async thread.
									HttpServiceUtil.sendPost(lwm2mClientUrl + url, null, Charset.forName("UTF-8"));
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
		  // Only the message is logged, without the stack trace.
		  log.error("设备上线后，自动observe 操作 异常 " + e.getMessage());
		}
	}
	
}
