/*
 * Node of a device topology graph, with a numeric state and category.
 */
package com.ai.bss.terminal.dto;

import lombok.Data;

/**
 * @description: 设备拓扑节点
 */
@Data
public class TopologicDto {

    private String id;

    private String name;

    private String type;

    private Long state;

    private String categoryId;

    private String categoryName;
}
