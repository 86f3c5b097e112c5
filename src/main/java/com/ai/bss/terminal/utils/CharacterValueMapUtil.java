/*
 * Looks up characteristic values by id through the spec value service and keeps each one found in
 * a concurrent map for the life of the bean. A null id, an unknown id or a failed lookup gives a
 * blank placeholder instead, so callers can read displayValue without a null check.
 */
package com.ai.bss.terminal.utils;

import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description: 特征值ID到特征值（显示名）的映射，用于导出时翻译状态码。
 * 从不返回 null：未知的值返回显示名为空串的特征值。
 */
@Component
public class CharacterValueMapUtil {

    private static final Logger log = LoggerFactory.getLogger(CharacterValueMapUtil.class);

    @Autowired
    private CharacteristicSpecValueService characteristicSpecValueService;

    /** 已查到的特征值（字典数据，导出时会逐行查询） */
    private final Map<Long, CharacteristicSpecValue> cache = new ConcurrentHashMap<>();

    /**
     * 按特征值ID取特征值。
     *
     * @param chaSpecValId 特征值ID，可为 null
     * @return 特征值；不存在时返回 displayValue 为 "" 的对象
     */
    public CharacteristicSpecValue get(Long chaSpecValId) {
        if (chaSpecValId == null) {
            return emptyValue(null);
        }
        CharacteristicSpecValue value = cache.get(chaSpecValId);
        if (value != null) {
            return value;
        }
        // A failing service call is logged and treated like a missing value, so one bad id does
        // not stop a caller that translates many rows.
        try {
            value = characteristicSpecValueService.acquireCharacteristicSpecValue(chaSpecValId);
        } catch (Exception e) {
            log.error("查询特征值失败, chaSpecValId={}: {}", chaSpecValId, e.getMessage());
            value = null;
        }
        if (value == null) {
            return emptyValue(chaSpecValId);
        }
        // Only values actually found are cached; an unknown id is looked up again on every call,
        // so a value added later is picked up.
        cache.put(chaSpecValId, value);
        return value;
    }

    private CharacteristicSpecValue emptyValue(Long chaSpecValId) {
        // A new placeholder is built on each call, so a caller that changes it affects no other
        // caller.
        CharacteristicSpecValue value = new CharacteristicSpecValue();
        value.setChaSpecValId(chaSpecValId);
        value.setCode("");
        value.setDisplayValue("");
        return value;
    }
}
