/*
 * Name paired with a Long count, one row of a grouped tally; Lombok supplies both constructors.
 */
package com.ai.bss.terminal.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @description: 名称-数量 统计项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CountDto {

    private String name;

    private Long countValue;
}
