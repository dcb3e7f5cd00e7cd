/*
 * Read-only view of a license that forwards each getter and toString straight to the
 * MediaLicenseWrapper given at construction. It adds no state or caching, so every call reaches
 * the wrapped license and may throw IllegalStateException from there.
 */
package app.drm.playready;

import java.util.Date;

public class LicenseInfo {
    private final MediaLicenseWrapper licenseInfo;

    LicenseInfo(MediaLicenseWrapper obj) {
        licenseInfo = obj;
    }

    public Date getExpirationBeginDate() {
        return licenseInfo.getExpirationBeginDate();
    }

    public Date getExpirationEndDate() {
        return licenseInfo.getExpirationEndDate();
    }

    public int getFirstPlayExpirationSeconds() {
        return licenseInfo.getFirstPlayExpirationSeconds();
    }

    public int getStatus() {
        return licenseInfo.getStatus();
    }

    public boolean isPersistent() {
        return licenseInfo.isPersistent();
    }

    @Override
    public String toString() {
        return licenseInfo.toString();
    }

}
