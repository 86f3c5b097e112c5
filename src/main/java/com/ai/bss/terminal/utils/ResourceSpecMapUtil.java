package com.ai.bss.terminal.utils;

import org.springframework.stereotype.Component;

/**
 * @description: 产品信息映射工具，供导出服务注入；当前没有被调用的成员。
 */
@Component
public class ResourceSpecMapUtil {
}
