package com.raltenia.wmf.bean;

/**
 * Reply envelope {"code", "errorMsg", "data"}; data is a PageBean or a List.
 */
public class JsonResult<T> {
    private int code;
    private String errorMsg;
    private T data;

    public JsonResult() {
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getData() {
        return this.data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
