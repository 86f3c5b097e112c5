/*
 * Declares saving a terminal data point, which returns the stored point, and reading a device's
 * attribute values as a list of JSON objects.
 */
package com.ai.bss.terminal.service;

import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface TerminalDataPointService {
    TerminalDataPoint saveTerminalDataPoint(TerminalDataPoint terminalDataPoint);
    /**
     *  查询设备信息的设备属性取值信息
     */
    List<JSONObject> findDeviceAttributesValue(String deviceId);

}
