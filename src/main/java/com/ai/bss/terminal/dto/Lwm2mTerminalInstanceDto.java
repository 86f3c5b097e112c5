package com.ai.bss.terminal.dto;

import com.ai.bss.resource.spec.dto.Lwm2mResourceDto;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: LwM2M 对象实例及其资源定义
 */
@Data
public class Lwm2mTerminalInstanceDto {

    private Integer instanceId;

    private List<Lwm2mResourceDto> resourcedefs = new ArrayList<>();

    /**
     * Never stores null: callers iterate the list without a null check.
     */
    public void setResourcedefs(List<Lwm2mResourceDto> resourcedefs) {
        this.resourcedefs = resourcedefs == null ? new ArrayList<>() : resourcedefs;
    }
}
