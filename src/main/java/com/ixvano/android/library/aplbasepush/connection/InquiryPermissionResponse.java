/*
 * Holds the data ID and permission flag of that reply as strings.
 */
package com.ixvano.android.library.aplbasepush.connection;

/** Reply of get_concent_info. */
public class InquiryPermissionResponse extends BaseResponse {
    public String data_id;
    public String permission_flag;
}
