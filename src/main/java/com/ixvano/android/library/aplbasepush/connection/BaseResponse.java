package com.ixvano.android.library.aplbasepush.connection;

import org.json.JSONArray;

/**
 * Fields of a push API reply: result for a normal reply, the rest for an XFW or X21 error reply.
 */
public class BaseResponse {
    public String result;
    public String systemErrorCodeXFW;
    public String errorLevel;
    public String systemErrorCodeX21;
    public String businessErrorInfo;
    public String responseErrorCode;
    public JSONArray embeddedString;
}
