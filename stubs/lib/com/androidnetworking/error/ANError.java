// Stand-in for Fast Android Networking's ANError: why a request failed.
package com.androidnetworking.error;

public class ANError extends Exception {
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String SERVER_ERROR = "responseFromServerError";
    public static final String PARSE_ERROR = "parseError";
    public static final String CANCELLED_ERROR = "requestCancelledError";

    private static final long serialVersionUID = 1L;

    private final String errorDetail;

    /** Message and detail are never null, as callers hand them straight to android.util.Log. */
    public ANError(String message, String errorDetail, Throwable cause) {
        super(message != null ? message : String.valueOf(errorDetail), cause);
        this.errorDetail = String.valueOf(errorDetail);
    }

    /** One of CONNECTION_ERROR, SERVER_ERROR, PARSE_ERROR or CANCELLED_ERROR. */
    public String getErrorDetail() {
        return errorDetail;
    }
}
