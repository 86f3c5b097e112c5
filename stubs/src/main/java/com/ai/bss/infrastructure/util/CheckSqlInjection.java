// Stand-in for the platform's SQL-injection guard: rejects Strings (and String fields of DTOs) that carry SQL syntax.
package com.ai.bss.infrastructure.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.ai.abc.exception.BaseException;

/**
 * Guard for values that are pasted into SQL text. Checks a String, a Collection or array of
 * Strings, or the String / String-collection / String-array fields of an object (declared fields,
 * superclasses included; nested objects are not followed). Plain text, Chinese text, digits, commas,
 * '-', ':' and spaces pass; quotes, backslashes, backticks, ';', "--", comment markers and SQL
 * keywords (as whole words) throw a BaseException.
 */
public final class CheckSqlInjection {

    private static final Logger log = LoggerFactory.getLogger(CheckSqlInjection.class);

    private static final String ERROR_CODE = "10013";

    /** Characters and sequences that end a literal or start a comment or a new statement. */
    private static final Pattern SPECIAL = Pattern.compile("['\"`\\\\;]|--|/\\*|\\*/");

    /** SQL keywords, whole words, any case. */
    private static final Pattern KEYWORD = Pattern.compile(
            "\\b(union|select|insert|update|delete|drop|truncate|alter|exec|execute|sleep|benchmark"
                    + "|information_schema|into\\s+outfile|load_file)\\b",
            Pattern.CASE_INSENSITIVE);

    /** Always-true conditions such as "or 1=1" / "and 2 = 2" / "or a=a". */
    private static final Pattern TAUTOLOGY = Pattern.compile(
            "\\b(or|and)\\s+(\\w+)\\s*=\\s*\\2\\b", Pattern.CASE_INSENSITIVE);

    private CheckSqlInjection() {
    }

    /**
     * Throws BaseException when the object (or one of its String fields) carries SQL syntax.
     * Null and non-text values pass.
     */
    public static void checkObject(Object obj) {
        if (obj == null) {
            return;
        }
        if (obj instanceof CharSequence || obj instanceof Collection || obj.getClass().isArray()) {
            checkValue(obj, "");
            return;
        }
        Class<?> type = obj.getClass();
        if (isPlatformClass(type)) {
            return;
        }
        while (type != null && type != Object.class && !isPlatformClass(type)) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                if (!CharSequence.class.isAssignableFrom(fieldType) && !Collection.class.isAssignableFrom(fieldType)
                        && !(fieldType.isArray() && !fieldType.getComponentType().isPrimitive())
                        && fieldType != Object.class) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(obj);
                } catch (RuntimeException | IllegalAccessException e) {
                    log.debug("checkObject: field {} not readable: {}", field.getName(), e.getMessage());
                    continue;
                }
                checkValue(value, field.getName());
            }
            type = type.getSuperclass();
        }
    }

    /** Checks a String, or the String elements of a Collection or array. */
    private static void checkValue(Object value, String name) {
        if (value == null) {
            return;
        }
        if (value instanceof CharSequence) {
            checkText(value.toString(), name);
        } else if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof CharSequence) {
                    checkText(item.toString(), name);
                }
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                if (item instanceof CharSequence) {
                    checkText(item.toString(), name);
                }
            }
        }
    }

    private static void checkText(String text, String name) {
        if (text.isEmpty()) {
            return;
        }
        if (SPECIAL.matcher(text).find() || KEYWORD.matcher(text).find() || TAUTOLOGY.matcher(text).find()) {
            log.warn("SQL injection suspected in {}: {}", name, text);
            throw new BaseException(ERROR_CODE, "参数" + name + "含有非法字符");
        }
    }

    private static boolean isPlatformClass(Class<?> type) {
        String name = type.getName();
        return type.isPrimitive() || name.startsWith("java.") || name.startsWith("javax.");
    }
}
