/*
 * Sends a message id to the opening-result path, together with registration fields and optional
 * notified and opened times, then checks the reply. createRequestParams builds the JSON body,
 * createUrl returns the fixed URL, and parseResponseData reads only the result key into a
 * PushOpenResponse and sets an error code from it. The stored response therefore carries no other
 * reply data. The error code and message are per-instance state, set by both the builder and the
 * parser and read back through the getters.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.BuildConfig;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushOpenModel extends BaseModel {

    /**
     * Fixed for the class: the service base URL plus the opening-result path.
     */
    private static final String PUSH_OPEN_URL = BuildConfig.BASE_URL + BuildConfig.URL_PUSH_OPEN;
    
    private String service_id = "";
    private String platform = "";
    private String package_name = "";
    /**
     * Sent under the key xAPL_msg_id and filled through setMessageId.
     */
    private String xAPL_msg_id = "";
    private String data_id = "";
    private String registration_id = "";
    private String notified_time = "";
    private String opened_time = "";
    
    private String errorCode = "";
    private String errorMsg = "";
    
    @Override
    protected String createRequestParams() {
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("service_id", service_id);
            jsonObject.put("platform", "02");
            jsonObject.put("package_name", package_name);
            // xAPL_msg_id and registration_id are sent as set, empty by default, while data_id and
            // both times are left out when empty.
            jsonObject.put("xAPL_msg_id", xAPL_msg_id);
            if (!TextUtils.isEmpty(data_id)) {
                jsonObject.put("data_id", data_id);
            }
            jsonObject.put("registration_id", registration_id);
            
            // The times are passed through as strings with no format check here.
            if (!TextUtils.isEmpty(notified_time)) {
				jsonObject.put("notified_time", notified_time);
			}
            if (!TextUtils.isEmpty(opened_time)) {
				jsonObject.put("opened_time", opened_time);
			}
            return jsonObject.toString();
            
        } catch (JSONException e) {
            // On failure null is returned, and the error code and message say why.
            LogUtil.e(e.getMessage(), e);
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

    public void setMessageId(String xAPL_msg_id) {
        this.xAPL_msg_id = xAPL_msg_id;
    }
    
    public void setDataId(String data_id) {
        this.data_id = data_id;
    }

    public void setRegistrationId(String registration_id) {
        this.registration_id = registration_id;
    }
    
    public void setNotifiedTime(String notified_time) {
        this.notified_time = notified_time;
    }
    
    public void setOpenedTime(String opened_time) {
        this.opened_time = opened_time;
    }
    
	@Override
    protected String createUrl() {
		return PUSH_OPEN_URL;
	}

    @Override
    protected void parseResponseData(String responseData) {
        // A null reply clears response and keeps the earlier error code; an empty string instead
        // fails in the JSON parser.
        if (responseData == null) {
			response = null;
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                response = new PushOpenResponse();

                if (jsonObject.has("result")) {
                    response.result = jsonObject.getString("result");
                }

                // A missing or empty result maps to LIB_ERR800000004, and the response is kept
                // with no result.
                if (TextUtils.isEmpty(response.result)) {// exception error of server
                    setErrorCode("LIB_ERR800000004");
                    return;
                }
                
                // e.g. "999999999" gives SRV_ERR999999999, while any other non-empty result, such
                // as "0", gives SUCCESS0.
                if (response.result.equals("999999999")
                        || response.result.equals("100000000")) {// error from server
                    setErrorCode(SRV_ERR + response.result);
                } else {
                    setErrorCode(SUCCESS + response.result);
                }

                LogUtil.d("reply error code:" + getErrorCode());
            } catch (JSONException e) {
                // Malformed JSON shares the missing-result code; the two cases differ only in
                // errorMsg, which is set here and not on the missing-result path.
                setErrorCode("LIB_ERR800000004");
                setErrorMsg(e.toString());
            }
        }
    }

    public PushOpenResponse getPushOpenResponse() {
        // Null before parsing, after a null reply, or when parseErrorResponseData stored a plain
        // BaseResponse.
        if (response instanceof PushOpenResponse) {
			return (PushOpenResponse) response;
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
