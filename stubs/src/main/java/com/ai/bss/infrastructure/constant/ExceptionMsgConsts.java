// Stand-in for the platform's exception message constants: builds the standard Chinese parameter error messages.
package com.ai.bss.infrastructure.constant;

/**
 * Standard error message texts.
 */
public final class ExceptionMsgConsts {

    private ExceptionMsgConsts() {
    }

    /** "{param}不能为空" */
    public static String paramNotNull(String param) {
        return param + "不能为空";
    }

    /** "{param}不存在" */
    public static String paramNotExist(String param) {
        return param + "不存在";
    }

    /** "{param}已存在" */
    public static String duplicateParam(String param) {
        return param + "已存在";
    }

    /** "无权限操作{param}" */
    public static String paramNotPermissions(String param) {
        return "无权限操作" + param;
    }
}
