/*
 * Gathers shared values for the terminal module: result map keys, data and device status codes
 * with their Chinese labels, Chinese error messages, IMEI lengths and check results, relation
 * types, push topic and action names, and device-twin key names. Each device status comes as a
 * code constant with a _STR label beside it. resourceLockMap is the only member that is not final,
 * and it is shared by every caller in the process.
 */
package com.ai.bss.terminal.constant;

import java.util.HashMap;
import java.util.Map;

public class TerminalConsts {
	
	/**
	 * Key strings under which a result code and a message are stored, so writers and readers of
	 * that map must use these exact spellings.
	 */
	public final static String RESULT_CODE_KEY = "sucees";
	public final static String RESULT_MSG_KEY = "msg";
	
	/**
	 * Record status flags held as strings; DATA_STATUS_INVALID has the same value "0" as
	 * RESOURCE_STATUS_ENTER, so the two cannot be told apart by value.
	 */
	public final static String DATA_STATUS_EFFECTIVE = "1";
	public final static String DATA_STATUS_INVALID = "0";
	// 设备状态
	public static final String RESOURCE_STATUS_ENTER = "0";
	public static final String RESOURCE_STATUS_ENTER_STR = "录入";
	
	/**
	 * Unlike RESOURCE_STATUS_ENTER, which is a String, this and the other status codes are Long,
	 * so comparing them with a String status needs a conversion first.
	 */
	public static final Long RESOURCE_STATUS_REGISTERED = 701005001L;
	public static final String RESOURCE_STATUS_REGISTERED_STR = "注册";
	
	/**
	 * The 701008 codes pair with online, offline and locked; the 701005 codes pair with
	 * registered, activated and disabled.
	 */
	public static final Long RESOURCE_STATUS_ONLIN = 701008001L;
	public static final String RESOURCE_STATUS_ONLIN_STR = "在线";
	
	public static final Long RESOURCE_STATUS_OFFLINE = 701008002L;
	public static final String RESOURCE_STATUS_OFFLINE_STR = "离线";
	
	public static final Long RESOURCE_STATUS_LOCK = 701008003L;
	public static final String RESOURCE_STATUS_LOCK_STR = "锁定";
	
	
	public static final Long RESOURCE_STATUS_ACTIVATION = 701005002L;
	public static final String RESOURCE_STATUS_ACTIVATION_STR = "激活";
	
	public static final Long RESOURCE_STATUS_DISABLE = 701005003L;
	public static final String RESOURCE_STATUS_DISABLE_STR = "停用";
	
    //参数为空
    public final static String EXCEPTION_MSG_INVALID_PARAMENTER = "参数为空！";
    /**
     * Messages for missing input about terminals, their positions and events.
     */
    public final static String TERMINAL_POSITION_ERROR = "设备点位经纬度缺失";
    public final static String TERMINAL_NULL = "设备为空";
    public final static String WEB_TERMINAL_POSITION_NULL = "Web端传入的设备点位为空";
    public final static String TERMINAL_EVENT_NULL = "终端事件为空";
    public final static String TERMINAL_POSITIONID_NULL = "设备点位ID为空";
    public final static String FIND_TERMINAL_POSITION_NULL = "数据库查找的设备点位为空";
    public final static String EVENT_POSTION_NULL = "事件点位为空";
    
    public final static String TERMINALS_NOT_SAME_PRODUCT = "选择的设备不属于同一个产品！";
    
  //调用接口异常
    public final static String FIND_TERMINAL_EVENT_FAILED = "调用TerminalEvent接口失败";
    /**
     * Messages for failed calls that find, save, update or delete positions and terminals.
     */
    public final static String SAVE_TERMINAL_POSITION_FAILED = "保存设备点位失败";
    public final static String FIND_TERMINAL_POSITION_FAILED = "查找设备点位失败";
    public final static String UPDATE_TERMINAL_POSITION_FAILED = "更新设备点位失败";
    public final static String DELETE_TERMINAL_POSITION_FAILED = "删除点位失败";
    public final static String FIND_TERMINAL_FAILED = "查找设备失败";
    public final static String SAVE_TERMINAL_FAILED = "保存设备失败";
    
    
    /**
     * Messages for card, customer and ID-format checks; FOMART_ERROR and RESOURCE_FOMART_ERROR
     * carry the same text.
     */
    public final static String FIND_CARDNO_FAILED = "该EC客户下没有此卡";
    public final static String FIND_CUSTOMER_FAILED = "EC客户ID不存在";
    public final static String FOMART_ERROR = "设备ID格式错误";
    
    /**
     * TERMINAL_BOUND_ERROR has the same text as DUPLICATE_TERMINAL_BINDING.
     */
    public final static String TERMINAL_BOUND_ERROR = "设备不能重复绑定";
    public final static String CARD_BOUND_ERROR = "卡不能重复绑定";
    
    public final static String ESSENTIAL_PARAM_ERROR = "缺少必填参数";
    public final static String TERMINAL_CUSTOMER_DIFFERENCE = "该用户下没有此设备";
    public final static String ESSENTIAL_TERMINALID_ERROR="设备ID不能为空";
    public final static String ESSENTIAL_CUSTID_ERROR="EC客户ID不能为空";
    public final static String ESSENTIAL_CARDNO_ERROR="卡号不能为空";
    
    /**
     * One duplicate-check message each for terminal ID, terminal binding, ICCID, MSISDN and IMSI.
     */
    public final static String DUPLICATE_TERMINAL="设备ID重复";
    public final static String DUPLICATE_TERMINAL_BINDING="设备不能重复绑定";
    public final static String DUPLICATE_ICCID="ICCID号不能重复绑定";
    public final static String DUPLICATE_MSISDN="MSISDN号不能重复绑定";
    public final static String DUPLICATE_IMSI="IMSI号不能重复绑定";
    
    public final static String RESOURCE_FOMART_ERROR = "设备ID格式错误";
    public final static String FIND_RESOURCE_FAILED = "产品ID不存在";
    public final static String ESSENTIAL_TERMINALNAME_ERROR="设备名称不能为空";
    public final static String ESSENTIAL_RESOURCEID_ERROR= "产品ID不能为空";
    public final static String ESSENTIAL_TERMINALSN_ERROR="设备序列号不能为空";
    
    
    public final static String INVALID_CARDNO_ERROR="CARDNO无效";
    public final static String INVALID_ICCID_ERROR="ICCID无效";
    public final static String INVALID_MSISDN_ERROR="MSISDN无效";
    public final static String INVALID_IMSI_ERROR="ISMI无效";
    
    public final static Long  custId = 114L;
     
    
    // IMEI 长度及校验结果
    public final static Long  IMEI_LENGTH_15=15L;
    /**
     * The accepted IMEI lengths are held as Long, so they must be compared by value with a Long:
     * IMEI_LENGTH_15.equals(15L) is true, while equals(15) is false because 15 boxes to an
     * Integer.
     */
    public final static Long  IMEI_LENGTH_17=17L;
    /**
     * Check results as ints: 0 means right, 1 means wrong length, 2 means the IMEI already exists.
     */
    public final static int IMEI_LENGTH_WRONG = 1;
    public final static int IMEI_EXIST = 2;
    public final static int IMEI_RIGHT = 0;
    
    /**
     * 设备关系类型 1 设备组合关系 2 置顶关系
     */
    public final static String TERMINAL_RELA_TYPE_COMPOSE = "1";
    public final static String TERMINAL_RELA_TYPE_TOP = "2";
    
    /**
     * Topic name and the three action values for pushing terminal changes, one value each for add,
     * modify and delete.
     */
    public final static String TERMINAL_PUSH_KAFKA_TOPIC = "uploadDevice";
    public final static String TERMINAL_PUSH_KAFKA_ACTION_ADD = "add";
    public final static String TERMINAL_PUSH_KAFKA_ACTION_MODIFY = "modify";
    public final static String TERMINAL_PUSH_KAFKA_ACTION_DELETE = "delete";
    
    
    /**
     * Mutable static map that starts empty; nothing in this class fills or reads it, and every
     * user of the class sees the same instance.
     */
    public static Map<String, Integer> resourceLockMap = new HashMap<String, Integer>();
    
    /**
     * 设备孪生
     */
    public final static String DEVICE_TWINS_ENABLED_OPEN = "1";
    
    /**
     * Prefix string for device-twin names; DEVICE_TWINS_ENABLED_OPEN above is the "1" value that
     * marks the feature as on.
     */
    public final static String DEVICE_TWINS_PREFIX = "DEVICE_TWIN_";
    
    /**
     * Field names for one device-twin detail record: device ID, property ID, code, name and value,
     * message spec ID and update time.
     */
    public final static String DEVICE_TWINS_DETAIL_DEVICE_ID = "deviceId";
    
    public final static String DEVICE_TWINS_DETAIL_PROPERTIY_ID = "propertyId";
    
    public final static String DEVICE_TWINS_DETAIL_PROPERTIY_CODE = "propertyCode";
    
    public final static String DEVICE_TWINS_DETAIL_PROPERTIY_NAME = "propertyName";
    
    public final static String DEVICE_TWINS_DETAIL_PROPERTIY_VALUE = "propertyValue";
    
    public final static String DEVICE_TWINS_DETAIL_MESSAGE_SPEC_ID = "messageSpecId";
    
    public final static String DEVICE_TWINS_DETAIL_UPDATE_TIME = "updateTime";
}
