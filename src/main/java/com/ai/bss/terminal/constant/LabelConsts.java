/*
 * Holds fixed Chinese validation messages for labels and terminal-to-label links, such as an
 * empty, duplicate or unchangeable label name, or one with illegal characters.
 */
package com.ai.bss.terminal.constant;

public class LabelConsts {

    public final static String PARAM_LABEL_IS_NULL = "标签对象不能为空";
    
    public final static String PARAM_LABEL_NAME_IS_NULL = "标签名称不能为空";
    
    public final static String PARAM_LABEL_NAME_IS_EXIST = "标签名称已存在";
    
    public final static String PARAM_LABEL_NAME_IS_INVAL = "标签名称含有非法字符";
    
    public final static String PARAM_LABEL_ID_IS_NULL = "标签标识不能为空";
    
    public final static String PARAM_LABEL_NAME_CANNOT_MODIFY = "标签名称不能修改";
    
    
    public final static String PARAM_TERMINAL_LABEL_RELATION_IS_NULL = "设备标签关系对象不能为空";
    
    /**
     * Same text as PARAM_LABEL_ID_IS_NULL, so the message alone does not show which of the two
     * checks failed.
     */
    public final static String PARAM_RELATION_LABEL_ID_IS_NULL = "标签标识不能为空";
    
    public final static String PARAM_RELATION_TERMINAL_ID_IS_NULL = "设备标识不能为空";
}
