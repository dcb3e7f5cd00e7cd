/*
 * Registers a push key with the server. Setters fill the fields, createRequestParams builds the
 * JSON body, createUrl returns the URL picked at construction, and parseResponseData reads the
 * reply into a PushKeyResponse and sets an error code. The constructor flag chooses between the
 * token host and the service host, and both are joined to the same push-key path. Every field
 * after package_name is sent only when non-empty. The reply may carry data_id, registration_id and
 * permission_flag back.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.BuildConfig;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushKeyModel extends BaseModel {

    /**
     * Each instance keeps its own URL, set by its constructor and returned from createUrl.
     */
    private String PUSH_KEY_URL;
    
    private String service_id = "";
    private String platform = "";
    private String package_name = "";
    private String data_id = "";
    private String registration_id = "";
    private String permission_flag = "";
    private String app_ver_code = "";
    
    private String errorCode = "";
    private String errorMsg = "";
    
    /**
     * true targets BuildConfig.BASE_URL_TOKEN and false targets BuildConfig.BASE_URL; the path is
     * the same either way.
     */
    public PushKeyModel(boolean forTokenSend) {
        if (forTokenSend) {
            PUSH_KEY_URL = BuildConfig.BASE_URL_TOKEN + BuildConfig.URL_PUSH_KEY;
        } else {
            PUSH_KEY_URL = BuildConfig.BASE_URL + BuildConfig.URL_PUSH_KEY;
        }
    }
    
    @Override
    protected String createRequestParams() {
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("service_id", service_id);
            // The platform key is sent as the fixed value "02".
            jsonObject.put("platform", "02");
            jsonObject.put("package_name", package_name);
            
            // Each optional field is left out when null or empty, so with only service and package
            // set the body has just service_id, platform and package_name.
            if (!TextUtils.isEmpty(data_id)) {
                jsonObject.put("data_id", data_id);
            }
            
            if (!TextUtils.isEmpty(registration_id)) {
                jsonObject.put("registration_id", registration_id);
            }
            
            if (!TextUtils.isEmpty(permission_flag)) {
                jsonObject.put("permission_flag", permission_flag);
            }
            
            if (!TextUtils.isEmpty(app_ver_code)) {
                jsonObject.put("app_ver_code", app_ver_code);
            }
            
            return jsonObject.toString();
            
        } catch (JSONException e) {
            // A null return signals that the body could not be built; the error code and message
            // record why.
            setErrorCode("LIB_ERR999999999");//systemlib
            setErrorMsg(e.toString());
        }

        return null;
    }

    public void setServiceId(String service_id) {
        this.service_id = service_id;
    }
    
    public void setPlatform(String platform) {
        this.platform = platform;
    }
    
    public void setPackageName(String package_name) {
        this.package_name = package_name;
    }
    
    public void setDataId(String data_id) {
        this.data_id = data_id;
    }
    
    public void setRegistrationId(String registration_id) {
        this.registration_id = registration_id;
    }
    
    public void setPermissionFlag(String permission_flag) {
        this.permission_flag = permission_flag;
    }
    
    public void setAppVerCode(String app_ver_code) {
        this.app_ver_code = app_ver_code;
    }
	
    @Override
    protected String createUrl() {
        return PUSH_KEY_URL;
    }

    @Override
    protected void parseResponseData(String responseData) {
        // A null reply clears response but keeps any earlier error code.
        if (responseData == null) {
			response = null;
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                response = new PushKeyResponse();

                if (jsonObject.has("result")) {
                    response.result = jsonObject.getString("result");
                }

                // A missing or empty result is treated as a server exception and the remaining
                // keys are not read, so the response holds no data_id, registration_id or
                // permission_flag.
                if (TextUtils.isEmpty(response.result)) {// exception error of server
                    setErrorCode("LIB_ERR800000004");
                    return;
                }

                // Each identifier is copied only when its key exists in the reply; otherwise that
                // field is left unset.
                if (jsonObject.has("data_id")) {
                    ((PushKeyResponse) response).data_id = jsonObject.getString("data_id");
				}

                if (jsonObject.has("registration_id")) {
					((PushKeyResponse) response).registration_id = jsonObject.getString("registration_id");
				}

                if (jsonObject.has("permission_flag")) {
                    ((PushKeyResponse) response).permission_flag = jsonObject.getString("permission_flag");
                }

                // e.g. result "100000000" gives SRV_ERR100000000, and result "0" gives SUCCESS0;
                // every result other than these two gets the SUCCESS prefix.
                if (response.result.equals("999999999")
                        || response.result.equals("100000000")) {// error from server
                    setErrorCode(SRV_ERR + response.result);
                } else {
                    setErrorCode(SUCCESS + response.result);
                }

                LogUtil.d("reply error code:" + getErrorCode());
            } catch (JSONException e) {
                LogUtil.e(e.getMessage(), e);
                // A parse failure here uses LIB_ERR800000004, the same code as a missing result,
                // while a failure in request building uses LIB_ERR999999999.
                setErrorCode("LIB_ERR800000004");
                setErrorMsg(e.toString());
            }
        }
    }

    public PushKeyResponse getPushKeyResponse() {
        // Null when no PushKeyResponse was stored, such as before parsing, after a null reply, or
        // after parseErrorResponseData.
        if (response instanceof PushKeyResponse) {
			return (PushKeyResponse) response;
		} else {
			return null;
		}
    }
    
    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
	}

    @Override
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

}
