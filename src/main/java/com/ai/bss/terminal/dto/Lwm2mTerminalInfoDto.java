package com.ai.bss.terminal.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: LwM2M 设备及其对象列表
 */
@Data
public class Lwm2mTerminalInfoDto {

    /** 设备ID（resourceId） */
    private String deviceId;

    private List<Lwm2mTerminalObjectDto> lwm2mTerminalObjectList = new ArrayList<>();

    /**
     * Never stores null: callers iterate the list without a null check.
     */
    public void setLwm2mTerminalObjectList(List<Lwm2mTerminalObjectDto> lwm2mTerminalObjectList) {
        this.lwm2mTerminalObjectList = lwm2mTerminalObjectList == null ? new ArrayList<>() : lwm2mTerminalObjectList;
    }
}
