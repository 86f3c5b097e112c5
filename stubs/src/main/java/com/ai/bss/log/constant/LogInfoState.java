// Stand-in for the platform's operation-log module: outcome state of a logged operation.
package com.ai.bss.log.constant;

/**
 * Outcome of a logged operation; stored by name in sys_operation_log.LOG_STATE.
 */
public enum LogInfoState {
    NORMAL,
    ERROR
}
