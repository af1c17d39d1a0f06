/*
 * Wraps every API response in one generic shape of numeric code, message and payload. Its static
 * factories fix the code: 200 for the success forms, 500 for error(message), 400, 401 and 404 for
 * the named failures, and any chosen code through error(code, message).
 */
package com.prinemex.common;

import lombok.Data;

/**
 * 统一接口返回体：code（200 成功）、message、data
 */
@Data
public class Result<T> {

    private int code;
    private String message;
    private T data;

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> Result<T> success(String message) {
        return new Result<>(200, message, null);
    }

    public static <T> Result<T> success(String message, T data) {
        return new Result<>(200, message, data);
    }

    /**
     * A lone String argument resolves to success(String message), not to this method, so the
     * String becomes the message and data stays null.
     */
    public static <T> Result<T> success(T data) {
        return new Result<>(200, "success", data);
    }

    public static <T> Result<T> error(String message) {
        return new Result<>(500, message, null);
    }

    public static <T> Result<T> error(int code, String message) {
        return new Result<>(code, message, null);
    }

    public static <T> Result<T> badRequest(String message) {
        return new Result<>(400, message, null);
    }

    public static <T> Result<T> unauthorized(String message) {
        return new Result<>(401, message, null);
    }

    public static <T> Result<T> notFound(String message) {
        return new Result<>(404, message, null);
    }
}
