/*
 * Asks the server for the consent state of a registration. Setters fill the request fields,
 * createRequestParams turns them into a JSON body for the fixed permission URL, and
 * parseResponseData reads the reply into an InquiryPermissionResponse and sets an error code.
 * Callers read the outcome through getErrorCode and getInquiryPermissionResponse after parsing.
 * The error code and message are per-instance state, written by both the request builder and the
 * parser.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.BuildConfig;
import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class InquiryPermissionModel extends BaseModel {

    /**
     * Built once from BuildConfig as the service base URL plus the consent-info path.
     */
    private static final String INQUIRY_PERMISSION_URL = BuildConfig.BASE_URL + BuildConfig.URL_PUSH_PERMISSION;
    
    private String service_id = "";
    private String platform = "";
    private String package_name = "";
    private String data_id = "";
    private String registration_id = "";
    
    /**
     * Both stay empty until a build step fails or a reply is parsed.
     */
    private String errorCode = "";
    private String errorMsg = "";
    
    @Override
    protected String createRequestParams() {
        try {

            // The platform key is sent as the fixed value "02".
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("service_id", service_id);
            jsonObject.put("platform", "02");
            jsonObject.put("package_name", package_name);
            
            // data_id is left out when null or empty, while registration_id is sent as set, empty
            // by default.
            if (!TextUtils.isEmpty(data_id)) {
                jsonObject.put("data_id", data_id);
            }
              
            jsonObject.put("registration_id", registration_id);
            
            return jsonObject.toString();
            
        } catch (JSONException e) {
            // On failure the caller gets null instead of a body, with the error code and message
            // set.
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
    
	@Override
    protected String createUrl() {
		return INQUIRY_PERMISSION_URL;
	}

    @Override
    protected void parseResponseData(String responseData) {
        // A null reply clears response and keeps the earlier error code; an empty string instead
        // fails in the JSON parser and ends in the catch below.
        if (responseData == null) {
			response = null;
            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                response = new InquiryPermissionResponse();

                if (jsonObject.has("result")) {
                    response.result = jsonObject.getString("result");
                }

                // A missing or empty result counts as a server exception, so the response stays in
                // place without data_id or permission_flag being read.
                if (TextUtils.isEmpty(response.result)) {// exception error of server
                    setErrorCode("LIB_ERR800000004");
                    return;
                }

                if (jsonObject.has("data_id")) {
                    ((InquiryPermissionResponse) response).data_id = jsonObject.getString("data_id");
                }

                if (jsonObject.has("permission_flag")) {
					((InquiryPermissionResponse) response).permission_flag = jsonObject.getString("permission_flag");
				}

                // Only these two results count as server errors; any other non-empty result, such
                // as "0", gives SUCCESS0.
                if (response.result.equals("999999999")
                        || response.result.equals("100000000")) {// error from server
                    setErrorCode(SRV_ERR + response.result);
                } else {
                    setErrorCode(SUCCESS + response.result);
                }

                LogUtil.d("reply error code:" + getErrorCode());
            } catch (JSONException e) {
                // Malformed JSON maps to the same code as a missing result; only this path also
                // sets errorMsg.
                setErrorCode("LIB_ERR800000004");
                setErrorMsg(e.toString());
            }
        }
    }

    public InquiryPermissionResponse getInquiryPermissionResponse() {
        // Null before any parse, after a null reply, or when parseErrorResponseData stored a plain
        // BaseResponse.
        if (response instanceof InquiryPermissionResponse) {
			return (InquiryPermissionResponse) response;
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
