// Stand-in for the platform's common helpers: integer-text test and list emptiness checks.
package com.ai.bss.infrastructure.util;

import java.util.List;

/**
 * Small common checks.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /** True only when {@link Long#parseLong(String)} accepts the text. */
    public static boolean isInteger(String text) {
        if (text == null) {
            return false;
        }
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True for a null or empty list. */
    public static boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** True for a list with at least one element. */
    public static boolean isNotEmptyList(List<?> list) {
        return !isEmptyList(list);
    }
}
