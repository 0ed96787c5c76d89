/*
 * Manages the signed-in session as a JSON object that holds an id token and a refresh token. The
 * session is loaded from app preferences at construction and replaced by each sign-in or refresh.
 * The sign-in paths exchange credentials through an API class, and completeSignInMethodV2 stores
 * the session only after the app-in-use sync succeeds. getAccessToken hands out the stored id
 * token, but while refreshToken runs it queues callers under objectSync. endRefresh clears the
 * flag and drains the queue, and the refresh result decides whether queued callers get the new
 * token or a failure. signOut drops the stored keys and the in-memory session.
 */
package rogo.iot.module.rogocoreimpl.impl.implauth;

import java.util.ArrayList;

import org.json.JSONObject;

import rogo.iot.module.cloudapi.auth.IoTAuthHandler;
import rogo.iot.module.cloudapi.auth.callback.AuthRequestCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenCallback;
import rogo.iot.module.cloudapi.auth.callback.GetTokenFromLoginTokenCallback;
import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.callback.SuccessStatus;
import rogo.iot.module.platform.entity.IoTUserExtraInfo;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiAuthExchangeToken;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiAuthLoginEmailPhone;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiAuthRegisterEmailPhone;
import rogo.iot.module.rogocoreimpl.api.openapi.ApiAuthVerifyEmailPhone;
import rogo.iot.module.rogocoreimpl.api.user.ApiAuthOtpRequest;
import rogo.iot.module.rogocoreimpl.api.user.ApiRefreshToken;
import rogo.iot.module.rogocoreimpl.app.AppPref;
import rogo.iot.module.rogocoreimpl.entity.OAuthToken;
import rogo.iot.module.rogocoreimpl.entity.RogoAppInfo;

public class RogoDefaultAuth extends IoTAuthHandler {
    private final String TAG = "RogoDefaultAuth";
    private final String JSON_KEY_TOKEN = "id_token";
    private final String JSON_KEY_REFRESH_TOKEN = "refresh_token";
    /**
     * The single shared instance, created lazily by getInstance. It is volatile so that other
     * threads see the published reference.
     */
    private static volatile RogoDefaultAuth instance;
    private static final Object object = new Object();

    public static synchronized RogoDefaultAuth getInstance() {
        synchronized (object) {
            if (RogoDefaultAuth.instance == null) {
                RogoDefaultAuth.instance = new RogoDefaultAuth();
            }
        }
        return RogoDefaultAuth.instance;
    }

    /**
     * Guarded by objectSync. It is true from the start of refreshToken until endRefresh runs, and
     * while it is true getAccessToken queues callbacks instead of answering them.
     */
    private boolean isRefreshToken = false;
    /**
     * Returned as the key alongside every token given to a GetTokenCallback, and sent to the
     * refresh API.
     */
    private String mDefaultApiKey = "default";
    private final Object objectSync = new Object();
    /**
     * The current session; null means not signed in, which is what isAuthenticated checks. It is
     * only ever replaced as a whole, which lets refreshToken detect a session change by comparing
     * references.
     */
    private volatile JSONObject jsonObjectToken;
    /**
     * Callbacks waiting for a refresh to finish. The queue is only touched under objectSync and is
     * emptied by endRefresh.
     */
    private final ArrayList<GetTokenCallback> queueWaitingGetToken;

    public RogoDefaultAuth() {
        String authToken = AppPref.instance().getString("auth_token", null);
        queueWaitingGetToken = new ArrayList<>();
        // Logs any raw response that a previous failed refresh saved.
        ILogR.E(TAG, ":auth refresh failure check:" + AppPref.instance().getString("auth_token_refresh_failure", null));
        // A stored value must be longer than 10 characters after trimming to be parsed. Otherwise
        // the session stays null and the user must sign in again.
        if (authToken != null && authToken.trim().length() > 10) {
            setJsonObjectToken(authToken);
        } else {
            ILogR.E(TAG, ":requireSignIn by tokenJson not valid:" + authToken);
        }
    }

    public void initIfNeeded() {

    }

    public void importAuthData(String apiKey, String authenticated, String authenticatedTime, String refreshToken, String idToken, String email, String userId) {

    }

    public boolean loadAppKey(String app_key, String secret_app_key) {
        return false;
    }

    @Override
    public void getAccessTokenByLoginToken(String loginToken, GetTokenFromLoginTokenCallback requestCallback) {
        // The same CUSTOM_TOKEN exchange as signIn(String), but the session is not stored.
        new ApiAuthExchangeToken(loginToken, AppPref.getAppKey(), AppPref.getAppSecretKey(), true) {
            @Override
            protected void onTokenExchangeSuccess(OAuthToken resultToken) {
                requestCallback.onAccessToken(resultToken.getAccess_token(), resultToken.getRefresh_token());
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                requestCallback.onGetTokenFailure(errorCode, errorMsg);
            }
        };
    }

    /**
     * The last request id seen by getAccessToken. refreshToken sends it when it is called with a
     * null session id.
     */
    String lastRequestId = null;

    @Override
    public void getAccessToken(String requestId, GetTokenCallback getTokenCallback) {
        ILogR.D(TAG, "getAccessToken ", Thread.currentThread().getName());
        lastRequestId = requestId;

        // The callback runs while the lock is held, so the refresh flag cannot change between the
        // check and the answer.
        synchronized (objectSync) {
            ILogR.D(TAG, "isRefreshToken", isRefreshToken);
            // While a refresh is running, callers wait in the queue. They get the new token on
            // success and a failure otherwise.
            if (isRefreshToken) {
                queueWaitingGetToken.add(getTokenCallback);
            } else {
                // Null when there is no session or the session lacks id_token, which leads to the
                // failure with code 1.
                String token = getAccessToken();
                if (token != null) {
                    getTokenCallback.onAccessToken(mDefaultApiKey, token);
                } else {
                    getTokenCallback.onGetTokenFailure(1, "getAccessToken failure by jsonObjectToken Null");
                }
            }
        }
    }

    public void refreshToken(String sessionId, SuccessStatus successStatus) {
        ILogR.D("RogoDefaultAuth", "refreshToken");

        try {
            // Set under the lock so that every getAccessToken call from this point joins the
            // queue.
            synchronized (objectSync) {
                isRefreshToken = true;
            }
            // Snapshot of the session reference. The response is applied only if no sign-in,
            // sign-out or other refresh has replaced the session in the meantime.
            final JSONObject sessionAtStart = jsonObjectToken;
            final String idToken = getAccessToken();
            final String refreshToken = getRefreshToken();
            ILogR.D("RogoDefaultAuth", mDefaultApiKey, getAuthApiKey(), "refreshToken request");

            // Sends the stored auth API key and the default key. With a null sessionId, the last
            // request id from getAccessToken goes in its place.
            ApiRefreshToken apiRefreshToken = new ApiRefreshToken(getAuthApiKey(), mDefaultApiKey, refreshToken, idToken, sessionId == null ? lastRequestId : sessionId) {
                @Override
                protected void onResult(String result) {
                    ILogR.D("RogoDefaultAuth", "refreshToken success");
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Success needs both an id_token in the response and an unchanged session.
                        // Otherwise the response is treated as a failure.
                        if (jsonObject.has(JSON_KEY_TOKEN) && jsonObjectToken == sessionAtStart) {
                            // The whole response is stored as the new session, so the next
                            // construction reloads it.
                            AppPref.instance().setString("auth_token", result);
                            setJsonObjectToken(result);
                            String token = getAccessToken();
                            // The queue is drained before any callback runs. A callback that calls
                            // getAccessToken again therefore gets an immediate answer instead of
                            // being queued.
                            ArrayList<GetTokenCallback> waiting = endRefresh();
                            ILogR.D(TAG, "Refresh token success, has new token: ", token != null);

                            // Reports true only if the new session gave an id token. Queued
                            // callers are served after this, each with the same token, which may
                            // be null.
                            successStatus.onStatus(token != null);

                            if (waiting.size() > 0) {
                                for (GetTokenCallback callback : waiting) {
                                    callback.onAccessToken(mDefaultApiKey, token);
                                }
                            }
                        } else {
                            // Saved so the constructor can log it on the next start.
                            AppPref.instance().setString("auth_token_refresh_failure", result);
                            failWaiting(1, "refresh token failure by id_token missing");

                            successStatus.onStatus(false);
                        }
                    } catch (Exception e) {
                        // A response that is not valid JSON ends up here and fails the queue with
                        // code 1.
                        failWaiting(1, e.getMessage());

                        successStatus.onStatus(false);
                    }
                }

                @Override
                protected void onRefreshTokenFailure(int errorCode, String errorMsg) {
                    ILogR.D(TAG, "Refresh token failure! ", errorMsg);
                    failWaiting(errorCode, errorMsg);
                    successStatus.onStatus(false);
                }
            };

        } catch (Exception e) {
            // Covers exceptions thrown while the request is being built. failWaiting also clears
            // the refresh flag, so later getAccessToken calls are answered directly again.
            ILogR.E(TAG, "refreshToken error", e);
            failWaiting(1, e.getMessage());
            successStatus.onStatus(false);
        }
    }

    /**
     * Clears the refresh flag and returns a copy of the queued callbacks. The queue is emptied in
     * the same locked step, so no caller is lost or answered twice.
     */
    private ArrayList<GetTokenCallback> endRefresh() {
        synchronized (objectSync) {
            isRefreshToken = false;
            ArrayList<GetTokenCallback> waiting = new ArrayList<>(queueWaitingGetToken);
            queueWaitingGetToken.clear();
            return waiting;
        }
    }

    /**
     * Sends the same error to every caller queued during the refresh. The callbacks run after the
     * lock is released.
     */
    private void failWaiting(int errorCode, String errorMsg) {
        for (GetTokenCallback callback : endRefresh()) {
            callback.onGetTokenFailure(errorCode, errorMsg);
        }
    }

    @Override
    public String getAuthApiKey() {
        String apiKey = AppPref.getAuthApiKey();
        if(apiKey == null){
            apiKey = AppPref.instance().getString("auth_google_api_key", null);
        }
        return apiKey;
    }

    @Override
    public boolean isAuthenticated() {
        return jsonObjectToken != null;
    }

    private String getAccessToken() {
        // With no session, the call on a null object throws and is caught. Both a missing session
        // and a missing id_token therefore return null.
        try {
            String idToken = jsonObjectToken.getString(JSON_KEY_TOKEN);
            ILogR.D(TAG, "getAccessToken ");
            return idToken;
        } catch (Exception e) {
            ILogR.E(TAG, "getAccessToken failure", e);
            return null;
        }
    }

    private String getRefreshToken() {
        // Same null behaviour as getAccessToken, but for the refresh_token key.
        try {
            String refreshToken = jsonObjectToken.getString(JSON_KEY_REFRESH_TOKEN);
            ILogR.D(TAG, "getRefreshToken ");
            return refreshToken;
        } catch (Exception e) {
            ILogR.E(TAG, "getRefreshToken ", e);
            return null;
        }
    }

    /**
     * A null or unparsable string leaves the session null, so bad stored data reads as signed out
     * rather than throwing.
     */
    private void setJsonObjectToken(String tokenJson) {
        try {
            if (tokenJson != null) {
                jsonObjectToken = new JSONObject(tokenJson);
            } else {
                jsonObjectToken = null;
            }
        } catch (Exception e) {
            ILogR.D(TAG, e);
            jsonObjectToken = null;
        }
    }

    @Override
    public String getUserId() {
        return AppPref.instance().getString("auth_user_id", null);
    }

    public IoTUserExtraInfo getUserExtraInfo() {
        return null;
    }

    public void syncUserExtraInfo(SuccessStatus successStatus) {

    }

    /**
     * Stores the session only after syncAppInUseInfo succeeds, and saves the user id from the
     * returned app info. The access token is stored under id_token, so later getAccessToken calls
     * hand it out. A failed sync reaches the caller as onFailure with the sync's error. An
     * exception while writing the session is reported with code -1.
     */
    private void completeSignInMethodV2(OAuthToken tokenInfo, AuthRequestCallback successCallback) {
        ILogR.D("DEBUG_AUTH ", "completeSignInMethodV2 start call syncAppInUseInfo");
        AppPref.syncAppInUseInfo(tokenInfo.getAccess_token(), new RequestCallback<RogoAppInfo>() {
            @Override
            public void onSuccess(RogoAppInfo appInfo) {
                try {
                    JSONObject objectJson = new JSONObject();
                    objectJson.put(JSON_KEY_TOKEN, tokenInfo.getAccess_token());
                    objectJson.put(JSON_KEY_REFRESH_TOKEN, tokenInfo.getRefresh_token());
                    AppPref.instance().setString("auth_token", objectJson.toString());
                    AppPref.instance().setString("auth_user_id", appInfo.getUserId());
                    setJsonObjectToken(objectJson.toString());
                    successCallback.onSuccess();
                } catch (Exception e) {
                    successCallback.onFailure(-1, e.getMessage());
                }
            }

            @Override
            public void onFailure(int errCode, String errDesc) {
                successCallback.onFailure(errCode, errDesc);
            }
        });

    }

    @Override
    public void signIn(String authCode, AuthRequestCallback successCallback) {
        String appKey = AppPref.getAppKey();
        String appSecretKey = AppPref.getAppSecretKey();
        new ApiAuthExchangeToken(authCode, appKey, appSecretKey, true) {
            @Override
            protected void onTokenExchangeSuccess(OAuthToken resultToken) {
                completeSignInMethodV2(resultToken, successCallback);
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                successCallback.onFailure(errorCode, errorMsg);
            }
        };
    }

    @Override
    public void signIn(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback) {
        String key = AppPref.getAppKey();
        String secretKey = AppPref.getAppSecretKey();
        new ApiAuthLoginEmailPhone(key, secretKey, userName, email, phone, pwd) {
            @Override
            protected void onTokenExchangeSuccess(OAuthToken resultToken) {
                completeSignInMethodV2(resultToken, successCallback);
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                successCallback.onFailure(errorCode, errorMsg);
            }
        };
    }

    @Override
    public void signUp(String userName, String email, String phone, String pwd, AuthRequestCallback successCallback) {
        String appKey = AppPref.getAppKey();
        String secretKey = AppPref.getAppSecretKey();
        new ApiAuthRegisterEmailPhone(appKey, secretKey, userName, email, phone, pwd) {
            @Override
            protected void onRegisterSignUpRequestStatus(boolean status) {
                // onSuccess fires only when the reported status is true, and no token is stored here.
                if (status) {
                    successCallback.onSuccess();
                } else {
                    successCallback.onFailure(-1, "register sign up failure");
                }
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                successCallback.onFailure(errorCode, errorMsg);
            }
        };
    }

    @Override
    public void forgot(String username, AuthRequestCallback successCallback) {
        String appKey = AppPref.getAppKey();
        String secretKey = AppPref.getAppSecretKey();
        new ApiAuthOtpRequest(appKey, secretKey, username) {
            @Override
            protected void onSuccess() {
                successCallback.onSuccess();
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                successCallback.onFailure(errorCode, errorMsg);
            }
        };
    }

    @Override
    public void updatePasswordOrVerifyAccount(String otpCode, String password, AuthRequestCallback successCallback) {
        String appKey = AppPref.getAppKey();
        String secretKey = AppPref.getAppSecretKey();
        new ApiAuthVerifyEmailPhone(appKey, secretKey, otpCode, password) {
            @Override
            protected void onTokenExchangeSuccess(OAuthToken resultToken) {
                completeSignInMethodV2(resultToken, successCallback);
            }

            @Override
            protected void onError(int errorCode, String errorMsg) {
                successCallback.onFailure(errorCode, errorMsg);
            }
        };
    }

    @Override
    public void signOut(AuthRequestCallback authRequestCallback) {
        ILogR.E("RogoDefaultAuth", "signOut");
        AppPref.removeKey("auth_token");
        AppPref.removeKey("auth_google_api_key");
        AppPref.removeKey("auth_rogo_api_key");
        AppPref.removePartnerId();

        setJsonObjectToken(null);
        if (authRequestCallback != null) {
            authRequestCallback.onSuccess();
        }

    }

    public <T> T getAppInfo(Class<T> tClass) {
        return null;
    }
}
