// Stand-in for Fast Android Networking's ANResponse: the outcome of a synchronous request.
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

public class ANResponse<T> {
    private final T result;
    private final ANError error;

    private ANResponse(T result, ANError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> ANResponse<T> success(T result) {
        return new ANResponse<>(result, null);
    }

    public static <T> ANResponse<T> failed(ANError error) {
        return new ANResponse<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** The parsed body, or null when the request failed. */
    public T getResult() {
        return result;
    }

    /** Why the request failed, or null when it succeeded. */
    public ANError getError() {
        return error;
    }
}
