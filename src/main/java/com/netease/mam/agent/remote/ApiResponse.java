/*
 * Generic holder for a server reply: a numeric code, a message and a data payload of type T, with
 * plain getters and setters and no logic.
 */
package com.netease.mam.agent.remote;

public class ApiResponse<T> {
    private Integer code;
    private String message;
    private T data;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
