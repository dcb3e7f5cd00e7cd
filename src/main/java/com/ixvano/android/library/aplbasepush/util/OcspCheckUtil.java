package com.ixvano.android.library.aplbasepush.util;

import android.content.Context;

import com.ixvano.android.ocsplib.OcspUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

/**
 * OCSP settings of one APLBase instance, and the certificate check that ConnectionUtil runs
 * before each HTTPS request, through ocsplib's OcspUtil.
 * <p>
 * flag 0 turns the check off, any other value keeps it on (the default, 1). useCache is handed to
 * OcspUtil. stubMode is only kept: nothing in the library reads it.
 */
public class OcspCheckUtil {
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
        try {
            OcspUtil.init(context);
            int status = OcspUtil.verifyUrl(url, mUseCache);
            LogUtil.d("OCSP status:" + status);
            return status == OcspUtil.STATUS_GOOD;
        } catch (OcspResponseException | OcspRequestException | OcspParameterException e) {
            LogUtil.e(e.getMessage(), e);
            return false;
        }
    }
}
