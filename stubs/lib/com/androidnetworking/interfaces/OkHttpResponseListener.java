// Stand-in for Fast Android Networking's OkHttpResponseListener.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {
    /** Gets the open response; the listener reads and closes it. */
    void onResponse(Response response);

    void onError(ANError anError);
}
