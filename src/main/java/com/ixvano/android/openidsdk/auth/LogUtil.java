package com.ixvano.android.openidsdk.auth;

import com.ixvano.android.openidconnectsdk.auth.internal.Logger;

/** SDK のデバッグログ (openidconnectsdk の Logger へ出力)。 */
final class LogUtil {
    private LogUtil() {
    }

    static void d(String msg) {
        Logger.debug("%s", msg);
    }
}
