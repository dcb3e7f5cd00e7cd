package com.ixvano.android.library.aplbasepush;

/**
 * Receives the results of {@link APLBase} calls. Server results arrive on the main thread; the
 * offline and bad-argument results arrive straight away on the caller's thread.
 */
public interface APLBaseListener {

    /** Result of registerPermissionFlag / registerPermissionFlagToken. */
    void onRegisterPermissionFlag(String errCode, String message, boolean permissionFlag);

    /** Result of openNotification. */
    void onOpenNotification(String errCode, String message);

    /** Result of inquiryPermissionFlag. */
    void onInquiryPermissionFlag(String errCode, String message, boolean permissionFlag);
}
