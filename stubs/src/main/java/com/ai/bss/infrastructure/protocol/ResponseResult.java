// Stand-in for the platform's response envelope: {"resultCode","resultMsg","total","result"} with "0" success / "1" error.
package com.ai.bss.infrastructure.protocol;

/**
 * Answer of every endpoint: {"resultCode":"0","resultMsg":"...","total":n,"result":...}.
 * resultCode "0" means success, "1" an error. The spelling {@code sucess} is the platform's API.
 *
 * @param <T> type of the result
 */
public class ResponseResult<T> {

    public static final String SUCCESS_CODE = "0";

    public static final String ERROR_CODE = "1";

    public static final String SUCCESS_MSG = "操作成功";

    public static final String ERROR_MSG = "操作失败";

    private String resultCode;

    private String resultMsg;

    private Long total;

    private T result;

    /** For JSON readers; use the static factories in code. */
    public ResponseResult() {
    }

    private ResponseResult(String resultCode, String resultMsg, Long total, T result) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.total = total;
        this.result = result;
    }

    /** Success without data. */
    public static <T> ResponseResult<T> sucess() {
        return new ResponseResult<T>(SUCCESS_CODE, SUCCESS_MSG, null, null);
    }

    /** Success carrying {@code data}. */
    @SuppressWarnings("unchecked")
    public static <T> ResponseResult<T> sucess(Object data) {
        return new ResponseResult<T>(SUCCESS_CODE, SUCCESS_MSG, null, (T) data);
    }

    /** Success carrying one page of {@code data} and the total number of matches. */
    @SuppressWarnings("unchecked")
    public static <T> ResponseResult<T> sucess(Long total, Object data) {
        return new ResponseResult<T>(SUCCESS_CODE, SUCCESS_MSG, total, (T) data);
    }

    /** Error with the default message. */
    public static <T> ResponseResult<T> error() {
        return new ResponseResult<T>(ERROR_CODE, ERROR_MSG, null, null);
    }

    /** Error with the given message. */
    public static <T> ResponseResult<T> error(String msg) {
        return new ResponseResult<T>(ERROR_CODE, msg, null, null);
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "ResponseResult{resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", total=" + total
                + ", result=" + result + "}";
    }
}
