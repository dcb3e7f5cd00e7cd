/*
 * Holds the data ID, registration ID and permission flag as strings.
 */
package com.ixvano.android.library.aplbasepush.connection;

/** Reply of regist_push_key. */
public class PushKeyResponse extends BaseResponse {
    public String data_id;
    public String registration_id;
    public String permission_flag;
}
