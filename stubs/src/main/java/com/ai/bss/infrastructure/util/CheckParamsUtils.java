// Stand-in for the platform's parameter checks: throws BaseException("10013", "<name>不能为空") for null or empty values.
package com.ai.bss.infrastructure.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import com.ai.abc.exception.BaseException;

/**
 * Required-parameter checks.
 */
public final class CheckParamsUtils {

    private static final String PARAM_ERROR_CODE = "10013";

    private CheckParamsUtils() {
    }

    /**
     * Throws BaseException("10013", name + "不能为空") when {@code value} is null, a blank String,
     * an empty Collection or Map, or an empty array.
     */
    public static void isEmpty(Object value, String name) {
        boolean empty;
        if (value == null) {
            empty = true;
        } else if (value instanceof CharSequence) {
            empty = value.toString().trim().isEmpty();
        } else if (value instanceof Collection) {
            empty = ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            empty = ((Map<?, ?>) value).isEmpty();
        } else if (value.getClass().isArray()) {
            empty = Array.getLength(value) == 0;
        } else {
            empty = false;
        }
        if (empty) {
            throw new BaseException(PARAM_ERROR_CODE, name + "不能为空");
        }
    }
}
