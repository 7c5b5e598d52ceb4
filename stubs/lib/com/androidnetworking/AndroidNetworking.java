// Stand-in for Fast Android Networking's AndroidNetworking entry point: GET requests run over OkHttp 3.
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public final class AndroidNetworking {
    private static OkHttpClient client;          // guarded by AndroidNetworking.class

    private AndroidNetworking() {
    }

    /** Uses a plain OkHttpClient. */
    public static synchronized void initialize(Context context) {
        client = new OkHttpClient();
    }

    /** Uses the given client for all requests built from now on, replacing the one in use. */
    public static synchronized void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /** Starts a GET request; the URL may hold {name} placeholders filled by addPathParameter. */
    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(client(), url);
    }

    /** Cancels the calls under this tag and drops their callbacks, including undelivered ones. */
    public static void forceCancel(Object tag) {
        ANRequest.cancelAll(tag);
    }

    private static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient();
        return client;
    }
}
