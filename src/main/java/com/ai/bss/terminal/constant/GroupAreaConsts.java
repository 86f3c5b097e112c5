/*
 * Holds fixed Chinese validation messages for area objects and terminal-to-area links, such as an
 * empty, duplicate or unchangeable area name.
 */
package com.ai.bss.terminal.constant;

public class GroupAreaConsts {
	

    public final static String PARAM_GROUP_IS_NULL = "区域对象不能为空";
    
    public final static String PARAM_GROUP_NAME_IS_NULL = "区域名称不能为空";
    
    public final static String PARAM_GROUP_NAME_IS_EXIST = "区域名称已存在";
    
    public final static String PARAM_GROUP_ID_IS_NULL = "区域标识不能为空";
    
    public final static String PARAM_GROUP_NAME_CANNOT_MODIFY = "区域名称不能修改";
    
    
    public final static String PARAM_TERMINAL_GROUP_RELATION_IS_NULL = "设备区域关系对象不能为空";
    
    /**
     * Same text as PARAM_GROUP_ID_IS_NULL, so the message alone does not show whether the area
     * check or the relation check failed.
     */
    public final static String PARAM_RELATION_GROUP_ID_IS_NULL = "区域标识不能为空";
    
    public final static String PARAM_RELATION_TERMINAL_ID_IS_NULL = "设备标识不能为空";
}
