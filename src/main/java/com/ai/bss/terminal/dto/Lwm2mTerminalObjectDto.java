package com.ai.bss.terminal.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: LwM2M 对象及其实例列表
 */
@Data
public class Lwm2mTerminalObjectDto {

    private Integer objectId;

    private List<Lwm2mTerminalInstanceDto> instanceList = new ArrayList<>();

    /**
     * Never stores null: callers iterate the list without a null check.
     */
    public void setInstanceList(List<Lwm2mTerminalInstanceDto> instanceList) {
        this.instanceList = instanceList == null ? new ArrayList<>() : instanceList;
    }
}
