// Stand-in for Fast Android Networking's ANRequest: a GET request run over OkHttp 3.
package com.androidnetworking.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One GET request, used once. With an executor it runs and calls back on that executor; without
 * one it runs on OkHttp's threads and calls back on the main thread. A request cancelled by tag
 * never reaches its listener.
 */
public class ANRequest {
    /** Requests under each tag that have not finished yet; guarded by itself. */
    private static final Map<Object, Set<ANRequest>> TAGGED = new HashMap<>();

    private final OkHttpClient client;
    private final Request request;      // null if the URL could not be parsed
    private final String url;
    private final Object tag;
    private final Executor executor;

    private Call call;                  // guarded by this
    private boolean cancelled;          // guarded by this

    private interface Parser<T> {
        T parse(Response response) throws Exception;
    }

    private ANRequest(GetRequestBuilder builder) {
        client = builder.client;
        tag = builder.tag;
        executor = builder.executor;
        url = builder.fillPath();
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            request = null;
            return;
        }
        HttpUrl.Builder urlBuilder = parsed.newBuilder();
        for (String[] query : builder.queryParameters) urlBuilder.addQueryParameter(query[0], query[1]);
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build());
        for (String[] header : builder.headers) requestBuilder.addHeader(header[0], header[1]);
        if (builder.noCache) requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        request = requestBuilder.build();
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        enqueue(ANRequest::parseJSONObject, false, listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(JSONArrayRequestListener listener) {
        enqueue(response -> new JSONArray(response.body().string()), false,
                listener::onResponse, listener::onError);
    }

    /** Hands over the open response on success; the listener reads and closes it. */
    public void getAsOkHttpResponse(OkHttpResponseListener listener) {
        enqueue(response -> response, true, listener::onResponse, listener::onError);
    }

    public ANResponse<JSONObject> executeForJSONObject() {
        return executeNow(ANRequest::parseJSONObject);
    }

    public ANResponse<String> executeForString() {
        return executeNow(response -> response.body().string());
    }

    public ANResponse<Bitmap> executeForBitmap() {
        return executeNow(ANRequest::parseBitmap);
    }

    /** Cancels every unfinished request under the tag; used by AndroidNetworking.forceCancel. */
    public static void cancelAll(Object tag) {
        if (tag == null) return;
        Set<ANRequest> requests;
        synchronized (TAGGED) {
            requests = TAGGED.remove(tag);
        }
        if (requests == null) return;
        for (ANRequest request : requests) request.cancel();
    }

    private static JSONObject parseJSONObject(Response response) throws Exception {
        return new JSONObject(response.body().string());
    }

    private static Bitmap parseBitmap(Response response) throws Exception {
        byte[] bytes = response.body().bytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IllegalArgumentException("Body is not a decodable image");
        return bitmap;
    }

    /** Runs on the caller's thread; a request cancelled meanwhile yields a failed response. */
    private <T> ANResponse<T> executeNow(Parser<T> parser) {
        register();
        try {
            return execute(parser, false);
        } finally {
            unregister();
        }
    }

    private <T> void enqueue(Parser<T> parser, boolean keepOpen, Consumer<T> onResponse, Consumer<ANError> onError) {
        register();
        if (executor != null) {
            try {
                executor.execute(() -> deliver(execute(parser, keepOpen), onResponse, onError));
            } catch (RuntimeException e) {
                unregister();
                throw e;
            }
            return;
        }
        Call started;
        try {
            started = newCall();
        } catch (IOException e) {
            postToMain(ANResponse.failed(connectionError(e)), onResponse, onError);
            return;
        }
        if (started == null) {
            unregister();
            return;
        }
        started.enqueue(new Callback() {
            @Override
            public void onFailure(Call failedCall, IOException e) {
                postToMain(ANResponse.failed(connectionError(e)), onResponse, onError);
            }

            @Override
            public void onResponse(Call doneCall, Response response) {
                postToMain(read(response, parser, keepOpen), onResponse, onError);
            }
        });
    }

    /** Runs the call on the current thread. A cancelled request yields a failed response. */
    private <T> ANResponse<T> execute(Parser<T> parser, boolean keepOpen) {
        try {
            Call started = newCall();
            if (started == null) return ANResponse.failed(cancelledError());
            return read(started.execute(), parser, keepOpen);
        } catch (IOException e) {
            return ANResponse.failed(isCancelled() ? cancelledError() : connectionError(e));
        }
    }

    /** Turns a response into a result; closes it unless it is handed over open. */
    private <T> ANResponse<T> read(Response response, Parser<T> parser, boolean keepOpen) {
        boolean close = true;
        try {
            if (!response.isSuccessful()) {
                String message = ("HTTP " + response.code() + " " + response.message()).trim();
                return ANResponse.failed(new ANError(message + " for " + url, ANError.SERVER_ERROR, null));
            }
            T result = parser.parse(response);
            close = !keepOpen;
            return ANResponse.success(result);
        } catch (IOException e) {
            return ANResponse.failed(connectionError(e));
        } catch (Exception e) {
            return ANResponse.failed(new ANError(describe(e), ANError.PARSE_ERROR, e));
        } finally {
            if (close) response.close();
        }
    }

    private <T> void postToMain(ANResponse<T> result, Consumer<T> onResponse, Consumer<ANError> onError) {
        new Handler(Looper.getMainLooper()).post(() -> deliver(result, onResponse, onError));
    }

    /** Calls the listener on the current thread, unless the request was cancelled meanwhile. */
    private <T> void deliver(ANResponse<T> result, Consumer<T> onResponse, Consumer<ANError> onError) {
        try {
            if (isCancelled()) {
                if (result.getResult() instanceof Response) ((Response) result.getResult()).close();
            } else if (result.isSuccess()) {
                onResponse.accept(result.getResult());
            } else {
                onError.accept(result.getError());
            }
        } finally {
            unregister();
        }
    }

    /** Creates the call, or returns null if the request was already cancelled. */
    private Call newCall() throws IOException {
        if (request == null) throw new IOException("Invalid URL");
        synchronized (this) {
            if (cancelled) return null;
            call = client.newCall(request);
            return call;
        }
    }

    private void cancel() {
        Call toCancel;
        synchronized (this) {
            cancelled = true;
            toCancel = call;
        }
        if (toCancel != null) toCancel.cancel();
    }

    private synchronized boolean isCancelled() {
        return cancelled;
    }

    private void register() {
        if (tag == null) return;
        synchronized (TAGGED) {
            Set<ANRequest> requests = TAGGED.get(tag);
            if (requests == null) {
                requests = new HashSet<>();
                TAGGED.put(tag, requests);
            }
            requests.add(this);
        }
    }

    private void unregister() {
        if (tag == null) return;
        synchronized (TAGGED) {
            Set<ANRequest> requests = TAGGED.get(tag);
            if (requests != null && requests.remove(this) && requests.isEmpty()) TAGGED.remove(tag);
        }
    }

    private ANError connectionError(IOException e) {
        return new ANError(describe(e) + " for " + url, ANError.CONNECTION_ERROR, e);
    }

    private static ANError cancelledError() {
        return new ANError("Request cancelled", ANError.CANCELLED_ERROR, null);
    }

    private static String describe(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /** Collects a GET request's URL, parameters, headers, tag and executor. */
    public static class GetRequestBuilder {
        private final OkHttpClient client;
        private final String url;
        private final List<String[]> pathParameters = new ArrayList<>();
        private final List<String[]> queryParameters = new ArrayList<>();
        private final List<String[]> headers = new ArrayList<>();
        private Object tag;
        private Executor executor;
        private boolean noCache;

        /** Used by AndroidNetworking.get. */
        public GetRequestBuilder(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        /** Replaces {name} in the URL with the percent-encoded value. */
        public GetRequestBuilder addPathParameter(String name, String value) {
            pathParameters.add(new String[] {name, value});
            return this;
        }

        public GetRequestBuilder addQueryParameter(String name, String value) {
            queryParameters.add(new String[] {name, value});
            return this;
        }

        public GetRequestBuilder addHeaders(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }

        public GetRequestBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Runs the call and its callback on this executor instead of OkHttp's threads and the main thread. */
        public GetRequestBuilder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public GetRequestBuilder doNotCacheResponse() {
            noCache = true;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }

        private String fillPath() {
            String filled = url;
            for (String[] parameter : pathParameters) {
                // Fast Android Networking puts the path value into the URL without encoding it,
                // but this stub percent-encodes every byte outside the unreserved set first, so a
                // value such as "a/b" arrives here as "a%2Fb" and stays one path segment.
                filled = filled.replace("{" + parameter[0] + "}", percentEncode(parameter[1]));
            }
            return filled;
        }

        /** Encodes all but the unreserved characters, so the value fits a path or a query alike. */
        private static String percentEncode(String value) {
            StringBuilder encoded = new StringBuilder();
            for (byte b : String.valueOf(value).getBytes(StandardCharsets.UTF_8)) {
                char c = (char) (b & 0xFF);
                if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                        || c == '-' || c == '.' || c == '_' || c == '~') {
                    encoded.append(c);
                } else {
                    encoded.append('%').append("0123456789ABCDEF".charAt((b >> 4) & 0xF))
                            .append("0123456789ABCDEF".charAt(b & 0xF));
                }
            }
            return encoded.toString();
        }
    }
}
