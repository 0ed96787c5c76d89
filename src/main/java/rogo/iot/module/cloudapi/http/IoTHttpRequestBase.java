package rogo.iot.module.cloudapi.http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rogo.iot.module.platform.ILogR;

/**
 * Sends requests on one shared OkHttpClient. Results arrive on OkHttp's threads: a 2xx answer goes
 * to onSuccess, a 401 to a request that carried a token goes to onTokenExpired, anything else
 * (including a failure to reach the host, reported as code -1) goes to onResultError.
 */
public abstract class IoTHttpRequestBase {
    private static final String TAG = "IoTHttpRequestBase";

    protected static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Header names of the app credentials and of the bearer token.
     */
    /**
     * Setting (system property): a base URL, e.g. http://127.0.0.1:8080/, that takes the requests
     * addressed to the cloud, partner and identity hosts the code names.
     */
    public static final String CLOUD_URL_SETTING = "rogo.iot.cloud.url";

    static final String HEADER_APP_KEY = "x-appkey";
    static final String HEADER_APP_SECRET = "x-appsecret";
    static final String HEADER_AUTHORIZATION = "Authorization";

    static final int CODE_TOKEN_EXPIRED = 401;
    static final int CODE_NO_RESPONSE = -1;

    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * A builder for url carrying the app key and secret headers, each only when non-null.
     */
    protected Request.Builder createBuilder(String url, String appKey, String appSecret) {
        Request.Builder builder = new Request.Builder().url(url);
        if (appKey != null) {
            builder.header(HEADER_APP_KEY, appKey);
        }
        if (appSecret != null) {
            builder.header(HEADER_APP_SECRET, appSecret);
        }
        return builder;
    }

    /**
     * Sets the bearer token, replacing any earlier one; a null token sends none.
     */
    static void setToken(Request.Builder builder, String token) {
        if (token != null) {
            builder.header(HEADER_AUTHORIZATION, "Bearer " + token);
        }
    }

    /**
     * POSTs jsonBody (null sends an empty body); token may be null.
     */
    public void post(String url, String jsonBody, String token) {
        Request.Builder builder = createBuilder(url, null, null)
                .post(RequestBody.create(jsonBody != null ? jsonBody : "", JSON));
        setToken(builder, token);
        call(builder);
    }

    protected void call(Request.Builder requestBuilder) {
        Request request = buildRequest(requestBuilder);
        final boolean hasToken = request.header(HEADER_AUTHORIZATION) != null;
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                ILogR.D(TAG, "request failure", request.url(), e.getMessage());
                dispatch(() -> onResultError(requestBuilder, CODE_NO_RESPONSE, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                String text;
                try (response) {
                    ResponseBody body = response.body();
                    text = body != null ? body.string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (response.isSuccessful()) {
                    dispatch(() -> onSuccess(requestBuilder, text));
                } else if (code == CODE_TOKEN_EXPIRED && hasToken) {
                    dispatch(() -> onTokenExpired(requestBuilder));
                } else {
                    ILogR.D(TAG, "request error", request.url(), code);
                    dispatch(() -> onResultError(requestBuilder, code, text));
                }
            }
        });
    }

    /**
     * Every request passes here on its way out, so this is the one place where its final URL is
     * fixed.
     */
    private Request buildRequest(Request.Builder requestBuilder) {
        Request request = requestBuilder.build();
        String cloudUrl = System.getProperty(CLOUD_URL_SETTING);
        HttpUrl cloud = cloudUrl != null ? HttpUrl.parse(cloudUrl) : null;
        HttpUrl url = request.url();
        if (cloud == null || (url.host().equals(cloud.host()) && url.port() == cloud.port())) {
            return request;
        }
        // The setting sends a request for one of the code's hosts to cloud URL + host + path.
        HttpUrl.Builder redirected = cloud.newBuilder().addPathSegment(url.host());
        for (String segment : url.pathSegments()) {
            redirected.addPathSegment(segment);
        }
        return request.newBuilder().url(redirected.encodedQuery(url.encodedQuery()).build()).build();
    }

    /**
     * Keeps an exception thrown by a subclass's handler from killing OkHttp's thread.
     */
    private static void dispatch(Runnable handler) {
        try {
            handler.run();
        } catch (RuntimeException e) {
            ILogR.E(TAG, "result handler failed", e);
        }
    }

    protected abstract void onSuccess(Request.Builder requestBuilder, String responseString);

    protected abstract void onResultError(Request.Builder requestBuilder, int errorCode, String responseString);

    /**
     * The cloud rejected the token the request carried (HTTP 401).
     */
    protected abstract void onTokenExpired(Request.Builder requestBuilder);
}
