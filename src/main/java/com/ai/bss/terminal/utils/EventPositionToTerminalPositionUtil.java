package com.ai.bss.terminal.utils;

import com.ai.bss.terminal.event.model.EventPosition;
import com.ai.bss.terminal.model.TerminalPosition;

/**
 * @description: 事件点位转设备点位
 */
public final class EventPositionToTerminalPositionUtil {

    private EventPositionToTerminalPositionUtil() {
    }

    /**
     * 把事件点位的经纬度复制到设备点位上，其余字段（如 positionId）不变。
     *
     * @param target 设备点位，为 null 时新建
     * @param source 事件点位，为 null 时原样返回 target
     * @return target
     */
    public static TerminalPosition EventPositionToTerminalPosition(TerminalPosition target, EventPosition source) {
        if (target == null) {
            target = new TerminalPosition();
        }
        if (source == null) {
            return target;
        }
        target.setLatitude(source.getLatitude());
        target.setLongitude(source.getLongitude());
        return target;
    }
}
