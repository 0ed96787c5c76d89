package rogo.iot.module.cloudapi.http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;

/**
 * A request to the cloud with its result as text: a 2xx body goes to onResult, anything else to
 * onError with the HTTP status and body, or -1 and a message when no answer came. Both run on
 * OkHttp's threads.
 * <p>
 * A request sent with the session token (get with a token, or the five-argument post) that the
 * cloud answers with 401 has the token refreshed through IoTAuthHandler.instance() and is sent
 * again once with the new token.
 */
public abstract class IoTHttpRequestQueue extends IoTHttpRequestBase {
    private static final String TAG = "IoTHttpRequestQueue";

    /**
     * Marks a request whose bearer token is the session's access token.
     */
    private enum SessionToken { MARK }

    /**
     * Callers waiting on the refresh in flight; null when none is running, so requests rejected
     * at the same time share one refresh.
     */
    private static final Object REFRESH_LOCK = new Object();
    private static List<SuccessStatus> refreshWaiters;

    private volatile boolean resentAfterRefresh = false;

    public IoTHttpRequestQueue() {
    }

    protected void get(String url, String token, String appKey, String appSecret) {
        Request.Builder builder = createBuilder(url, appKey, appSecret).get();
        setSessionToken(builder, token);
        call(builder);
    }

    protected void get(String url, String appKey, String appSecret) {
        get(url, null, appKey, appSecret);
    }

    /**
     * POSTs jsonBody (null sends an empty body) with the session token and app credentials.
     */
    public void post(String url, String jsonBody, String token, String appKey, String appSecret) {
        Request.Builder builder = createBuilder(url, appKey, appSecret)
                .post(RequestBody.create(jsonBody != null ? jsonBody : "", JSON));
        setSessionToken(builder, token);
        call(builder);
    }

    /**
     * Sends an HTTP DELETE with token as bearer; the token is not the session's, so a 401 is not
     * retried.
     */
    public void delete(String url, String token) {
        Request.Builder builder = createBuilder(url, null, null).delete();
        setToken(builder, token);
        call(builder);
    }

    private static void setSessionToken(Request.Builder builder, String token) {
        if (token != null) {
            setToken(builder, token);
            builder.tag(SessionToken.class, SessionToken.MARK);
        }
    }

    @Override
    protected void onSuccess(Request.Builder requestBuilder, String responseString) {
        onResult(responseString);
    }

    @Override
    protected void onResultError(Request.Builder requestBuilder, int errorCode, String responseString) {
        onError(errorCode, responseString);
    }

    @Override
    protected void onTokenExpired(Request.Builder requestBuilder) {
        IoTAuthHandler auth = IoTAuthHandler.instance();
        boolean sessionToken = requestBuilder.build().tag(SessionToken.class) != null;
        if (!sessionToken || auth == null || resentAfterRefresh) {
            onError(CODE_TOKEN_EXPIRED, "unauthorized");
            return;
        }
        resentAfterRefresh = true;
        ILogR.D(TAG, "token expired, refreshing");
        refreshSessionToken(auth, ok -> {
            if (!ok) {
                onError(CODE_TOKEN_EXPIRED, "token expired and refresh failed");
                return;
            }
            auth.getAccessToken(null, new GetTokenCallback() {
                @Override
                public void onAccessToken(String apiKey, String accessToken) {
                    setToken(requestBuilder, accessToken);
                    call(requestBuilder);
                }

                @Override
                public void onGetTokenFailure(int errorCode, String message) {
                    onError(errorCode, message);
                }
            });
        });
    }

    private static void refreshSessionToken(IoTAuthHandler auth, SuccessStatus done) {
        synchronized (REFRESH_LOCK) {
            if (refreshWaiters != null) {
                refreshWaiters.add(done);
                return;
            }
            refreshWaiters = new ArrayList<>();
            refreshWaiters.add(done);
        }
        auth.refreshToken(null, ok -> {
            List<SuccessStatus> waiters;
            synchronized (REFRESH_LOCK) {
                waiters = refreshWaiters;
                refreshWaiters = null;
            }
            // The handler may report more than once; only the first report has waiters.
            if (waiters == null) {
                return;
            }
            for (SuccessStatus waiter : waiters) {
                try {
                    waiter.onStatus(ok);
                } catch (RuntimeException e) {
                    ILogR.E(TAG, "refresh waiter failed", e);
                }
            }
        });
    }

    protected abstract void onResult(String result);

    protected abstract void onError(int code, String errorMsg);
}
