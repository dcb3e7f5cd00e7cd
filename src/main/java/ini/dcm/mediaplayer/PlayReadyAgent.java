package ini.dcm.mediaplayer;

import android.content.Context;
import android.media.MediaDrmException;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.io.IOException;
import java.util.Date;

import app.drm.playready.LicenseInfo;
import app.drm.playready.PlayReadyMediaDrm;

/**
 * Represents the PlayReady DRM agent.
 */
public class PlayReadyAgent
{
    /**
     * Created lazily on the first successful getInstance and never cleared in this class.
     */
    private static PlayReadyAgent instance;

    private PlayReadyAgent(final String storagePath)
            throws UnsupportedDrmException
    {
        // The device store name is set straight after creation, before any other engine call.
        playReadyEngine = PlayReadyMediaDrm.create(C.PLAYREADY_UUID);
        // set the device store name
        playReadyEngine.setPropertyString("DeviceStoreName", storagePath);
    }

    // storage paths
    public static String getDrmPath(Context appContext)
    {
        // Example: a files directory of "/x/files" gives "/x/files/.drm", and the store file is
        // "/x/files/.drm/playready.hds".
        return appContext.getFilesDir().getAbsolutePath() + "/.drm";
    }

    public static String getDrmStoragePath(Context appContext)
    {
        return getDrmPath(appContext) + "/playready.hds";
    }

    /**
     * Retrieves the singleton instance of the PlayReady DRM agent.
     *
     * @param appContext the context used for initializing the DRM agent.
     * @return the singleton PlayReadyAgent instance, or {@code null} if it could not be created.
     * @throws IllegalStateException if an error occurs during DRM processing.
     * @throws IOException if an error occurs during DRM initialization.
     * @throws MediaDrmException if an error occurs with the media DRM.
     * @throws UnsatisfiedLinkError if the native library fails to load.
     */
    public static PlayReadyAgent getInstance(Context appContext)
        throws IllegalStateException
        , IOException
        , MediaDrmException
        , UnsatisfiedLinkError
    {
        // When PlayReady is unavailable, null is returned and the check repeats on every call.
        // initialize runs before the constructor, and runs again on the next call if the
        // constructor failed.
        if (instance == null && PlayReadyMediaDrm.isAvailable())
        {
            final String drmPath = getDrmPath(appContext);
            final String storagePath = getDrmStoragePath(appContext);
            PlayReadyMediaDrm.initialize(appContext, drmPath);
            try
            {
                instance = new PlayReadyAgent(storagePath);
            }
            catch (final UnsupportedDrmException ex)
            {
                MediaLog.e("PRAgent", "Failed to get a SWPR instance: " + ex);
                // instance stays null here, so a later call tries initialization again.
                return null;
            }
        }

        return instance;
    }

    /**
     * Checks if the PlayReady DRM agent is available on the device.
     *
     * @return {@code true} if the PlayReady agent is available, {@code false} otherwise.
     */
    public static boolean isAvailable()
    {
        return PlayReadyMediaDrm.isAvailable();
    }

    /**
     * Represents a PlayReady DRM license.
     */
    public static final class License
    {
        License(final LicenseInfo license)
        {
            this.license = license;
        }

        /**
         * Gets the beginning date and time when the expiration period starts.
         *
         * @return the beginning date or {@code null} if not set.
         */
        public Date getExpirationBeginDate()
        {
            return license.getExpirationBeginDate();
        }

        /**
         * Gets the ending date and time when the expiration period ends.
         *
         * @return the ending date or {@code null} if not set.
         */
        public Date getExpirationEndDate()
        {
            return license.getExpirationEndDate();
        }

        /**
         * Gets the expiration time in seconds after first use of the key.
         *
         * @return the seconds or 0 if not set.
         */
        public int getFirstPlayExpiration()
        {
            // A zero or negative value counts as not set, because hasFirstPlayExpiration requires
            // a value above 0.
            return hasFirstPlayExpiration() ? license.getFirstPlayExpirationSeconds() : 0;
        }

        /**
         * Gets whether this license has expiration time(s).
         *
         * @return {@code true} if the license has expiration time(s); otherwise {@code false}.
         */
        public boolean hasExpiration()
        {
            // Either date alone is enough to count as an expiration.
            return license.getExpirationBeginDate() != null
                    || license.getExpirationEndDate() != null;
        }

        /**
         * Gets whether this license has an expiration time in seconds after first play.
         *
         * @return {@code true} if the license has an expiration time in seconds after first play;
         * otherwise {@code false}.
         */
        public boolean hasFirstPlayExpiration()
        {
            return license.getFirstPlayExpirationSeconds() > 0;
        }

        @Override
        public String toString()
        {
            return "License( status=" + license.getStatus()
                    + " " + (license.isPersistent() ? "persist" : "non-persist")
                    + (this.hasExpiration()
                    ? " exp(" + getExpirationBeginDate() + " ~ " + getExpirationEndDate() + ")"
                    : "")
                    + (this.hasFirstPlayExpiration()
                    ? " fpe(seconds=" + getFirstPlayExpiration() + ")"
                    : "")
                    + ")";
        }

        private final LicenseInfo license;
    }

    /** Cleans up the DRM data held by the engine. */
    public void cleanup() throws IllegalStateException
    {
        playReadyEngine.reset();
    }

    /**
     * Deletes the specified license.
     *
     * @param id the license ID
     * @throws IllegalStateException if the storage is failed
     */
    public void deleteLicense(final byte[] id) throws IllegalStateException
    {
        playReadyEngine.loadState(null, id);
    }

    /**
     * Deletes the storage file that stores licenses.
     *
     * @throws IllegalStateException if the storage is failed
     */
    public void deleteStorageFile() throws IllegalStateException
    {
        playReadyEngine.deleteStorageFile(1);
    }

    /**
     * Retrieves a license from the DRM agent.
     *
     * @param data the license data
     * @return the license, or null if its status is 0
     * @throws IllegalStateException if an error occurs during DRM processing
     */
    public License getLicense(final byte[] data)
            throws IllegalStateException
    {
        final LicenseInfo info = playReadyEngine.createLicense(null, data);
        // A status of 0 gives null, so callers must null-check before using the result.
        if (info.getStatus() == 0)
        {
            return null;
        }
        return new License(info);
    }

    /**
     * Gets the property of the specified key in byte array format.
     *
     * @param key the property name
     * @return the property value
     * @throws IllegalStateException if an error occurs during DRM processing
     */
    public byte[] getPropertyByteArray(final String key) throws IllegalStateException
    {
        return playReadyEngine.getPropertyByteArray(key);
    }

    /**
     * Gets the property of the specified key in String format.
     *
     * @param key the property name
     * @return the property value
     * @throws IllegalStateException if an error occurs during DRM processing
     */
    public String getPropertyString(final String key) throws IllegalStateException
    {
        return playReadyEngine.getPropertyString(key);
    }

    /**
     * Gets the DRM time property.
     *
     * @return the time
     * @throws IllegalStateException if an error occurs during DRM processing
     */
    public String getTime() throws IllegalStateException
    {
        return playReadyEngine.getPropertyString("Time");
    }

    /** Does nothing; the agent stays available as a singleton. */
    public void release()
    {
    }

    /**
     * Set once in the constructor. release() leaves it untouched, and only cleanup() resets its
     * data.
     */
    private final PlayReadyMediaDrm playReadyEngine;
}
