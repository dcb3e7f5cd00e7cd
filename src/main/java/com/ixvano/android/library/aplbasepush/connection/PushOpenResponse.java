package com.ixvano.android.library.aplbasepush.connection;

/** Reply of regist_opening_result: only result. */
public class PushOpenResponse extends BaseResponse {
}
