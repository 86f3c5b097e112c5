/*
 * Topology fragment: one node and its children; children starts as an empty list, so a new
 * instance iterates safely.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 设备拓扑关系：当前节点及其子节点
 */
@Data
public class TopologicalRelationDto {

    private TopologicDto node;

    private List<TopologicDto> children = new ArrayList<>();
}
