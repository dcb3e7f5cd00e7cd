/*
 * Abstract base for the push service's request and response models. Subclasses build a JSON
 * request body and a target URL, parse a reply into the shared response field, and store an error
 * code and message through the abstract setters. parseErrorResponseData reads error replies of two
 * kinds, chosen by errorType as X21ERROR or XFWERROR. It turns them into an error code: SRV_ERR
 * plus a code from the reply, a fixed fallback code when none is present, or LIB_ERR999999999 when
 * the body is malformed JSON.
 */
package com.ixvano.android.library.aplbasepush.connection;

import android.text.TextUtils;

import com.ixvano.android.library.aplbasepush.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {
    /**
     * Holds the last parsed reply. It is null until a parse runs, and it is reset to null when a
     * reply body is empty or null; subclasses replace it with their own response type.
     */
    protected BaseResponse response = null;

    /**
     * Prefixes joined to a result or server code to form error codes, e.g. SRV_ERR + "100000000"
     * gives "SRV_ERR100000000".
     */
    protected static final String SUCCESS = "SUCCESS";
    protected static final String SRV_ERR = "SRV_ERR";
    /**
     * Values of the errorType argument that choose how parseErrorResponseData reads an error body.
     */
    protected static final String X21ERROR = "[X21ERROR]";
    protected static final String XFWERROR = "[XFWERROR]";

    protected abstract String createRequestParams();

    protected abstract String createUrl();

    public abstract String getErrorCode();

    public abstract String getErrorMsg();

    public void parseErrorResponseData(String responseData, String errorType) {

        // An empty or null body carries no details, so only the fixed fallback code for the type
        // is set; an errorType matching neither tag leaves the error code unchanged.
        if (TextUtils.isEmpty(responseData)) {
            response = null;
            if (XFWERROR.equals(errorType)) {
                setErrorCode("SVR_ERRXFWERROR0");
            } else if (X21ERROR.equals(errorType)) {
                setErrorCode("SVR_ERRX21ERROR0");
            }

            return;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(responseData);
                // The response is created before any field is read, so a JSONException part way
                // through leaves a partly filled response in place; with an unknown errorType this
                // empty response is all that changes.
                response = new BaseResponse();
                if (XFWERROR.equals(errorType)) {
                    // e.g. {"systemErrorCode":"123"} yields error code SRV_ERR123.
                    if (jsonObject.has("systemErrorCode")) {
                        response.systemErrorCodeXFW = jsonObject
                                .getString("systemErrorCode");
                        setErrorCode(SRV_ERR + response.systemErrorCodeXFW);
                    } else {
                        setErrorCode("SVR_ERRXFWERROR0");
                    }

                } else if (X21ERROR.equals(errorType)) {

                    if (jsonObject.has("errorLevel")) {
                        response.errorLevel = jsonObject.getString("errorLevel");
                    }

                    // framework and business must be JSON objects; any other type makes
                    // getJSONObject throw and lands in the catch below.
                    if (jsonObject.has("framework")) {
                        if (jsonObject.getJSONObject("framework").has(
                                "systemErrorCode")) {
                            response.systemErrorCodeX21 = jsonObject
                                    .getJSONObject("framework").getString(
                                            "systemErrorCode");
                        }
                    }

                    if (jsonObject.has("business")) {
                        if (jsonObject.getJSONObject("business").has(
                                "businessErrorInfo")) {
                            response.businessErrorInfo = jsonObject
                                    .getJSONObject("business").getString(
                                            "businessErrorInfo");
                        }

                        if (jsonObject.getJSONObject("business").has(
                                "responseErrorCode")) {

                            response.responseErrorCode = jsonObject
                                    .getJSONObject("business")
                                    .getString("responseErrorCode");
                        }

                        if (jsonObject.getJSONObject("business").has(
                                "embeddedString")) {
                            response.embeddedString = jsonObject
                                    .getJSONObject("business")
                                    .getJSONArray("embeddedString");
                        }
                    }

                    // Only business.responseErrorCode decides the code:
                    // {"business":{"responseErrorCode":"E01"}} gives SRV_ERRE01, while a reply
                    // holding only errorLevel or a framework code gets the fallback.
                    if (!TextUtils.isEmpty(response.responseErrorCode)) {
                        setErrorCode(SRV_ERR + response.responseErrorCode);
                    } else {
                        setErrorCode("SVR_ERRX21ERROR0");
                    }

                }

            } catch (JSONException e) {
                LogUtil.e(e.getMessage(), e);
                // Malformed JSON is reported as a library error, with the exception text as the
                // message.
                setErrorCode("LIB_ERR999999999");// systemlib
                setErrorMsg(e.toString());
            }
        }
    }

    protected abstract void parseResponseData(String responseData);

    public abstract void setErrorCode(String errorCode);

    public abstract void setErrorMsg(String errorMsg);
}
