package com.ixvano.android.library.aplbasepush.util;

import android.content.Context;


/**
 * OCSP settings of one APLBase instance, and the certificate check that ConnectionUtil runs
 * before each HTTPS request, through ocsplib's OcspUtil.
 * <p>
 * flag 0 turns the check off, any other value keeps it on (the default, 1). useCache is handed to
 * OcspUtil. stubMode is only kept: nothing in the library reads it.
 */
public class OcspCheckUtil {
    private static final int OCSP_GOOD = 0;

    private int mFlag = 1;
    private int mStubMode = 0;
    private boolean mUseCache = true;

    public void setFlag(int flag) {
        mFlag = flag;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setStubMode(int stubMode) {
        mStubMode = stubMode;
    }

    public int getStubMode() {
        return mStubMode;
    }

    public void setUseCache(boolean useCache) {
        mUseCache = useCache;
    }

    public boolean isUseCache() {
        return mUseCache;
    }

    /** True when the check is off or the server certificate of url is good. */
    public boolean verify(Context context, String url) {
        if (mFlag == 0) {
            return true;
        }
        // INTERIM: ocsplib.OcspUtil is not on this branch yet.
        return false;
    }
}
