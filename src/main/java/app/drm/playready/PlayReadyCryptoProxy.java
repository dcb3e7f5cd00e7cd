package app.drm.playready;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * proxy object for the PlayReady crypto implementation.  This
 * proxy only uses reflection to access the proprietary classes, so loading
 * this class is safe even if the libraries are missing.  Use
 * isAvailable() to determine whether the PlayReady crypto class is present.
 */
class PlayReadyCryptoProxy {
	/**
	 * Cached result of isAvailable(). It is null until the first check, then TRUE or FALSE.
	 * Guarded by the class lock.
	 */
	private static Boolean available;
	private Constructor cryptoConstructor;
	private Object cryptoInstance;
	private Method decryptMethod;
	private Method releaseMethod;

	/**
	 * create a new instance of a PlayReadyMediaCrypto object through reflection.
	 */
	public PlayReadyCryptoProxy(UUID uuid, byte[] initData) throws ReflectiveOperationException {
		// The constructor and the methods are resolved before the instance is built, and the
		// instance uses the arguments given here.
		if (!loadMethods()) {
			throw new ReflectiveOperationException("PlayReadyMediaCrypto could not be loaded");
		}
		cryptoInstance = cryptoConstructor.newInstance(uuid, initData);
	}

	/**
	 * determine whether the PlayReadyMediaCrypto class can be loaded.
	 * The result is cached after the first call.
	 *
	 * @return true if the class is present, otherwise false
	 */
	static synchronized boolean isAvailable() {
		// Class.forName runs only on the first call. Later calls return the cached answer, even if
		// the class could be loaded by then.
		if (PlayReadyCryptoProxy.available == null) {
			try {
				Class.forName("com.inisoft.playready.android.PlayReadyMediaCrypto");
				PlayReadyCryptoProxy.available = Boolean.TRUE;
			} catch (ClassNotFoundException e) {
				PlayReadyCryptoProxy.available = Boolean.FALSE;
			}
		}
		return PlayReadyCryptoProxy.available;
	}

	/**
	 * load the constructor and methods of PlayReadyMediaCrypto that
	 * this proxy calls.
	 *
	 * @return false if the class or one of its members could not be found
	 */
	private boolean loadMethods() {
		// These types must match the PlayReadyMediaCrypto signatures exactly, including primitive
		// int and int[]. Otherwise getConstructor or getMethod throws NoSuchMethodException.
		Class[] ctorParams = new Class[]{UUID.class, byte[].class};
		Class[] decryptParams = new Class[]{byte[].class,  // key
						byte[].class,  // iv
						int[].class,   // clear destination
						int[].class,   // encrypted destination
						int.class,     // subSamples length
						ByteBuffer.class,      // source
						int.class,             // source offset
						ByteBuffer.class,      // destination
						int.class};            // destination offset
		try {
			Class cls = Class.forName("com.inisoft.playready.android.PlayReadyMediaCrypto");
			cryptoConstructor = cls.getConstructor(ctorParams);
			decryptMethod = cls.getMethod("decrypt", decryptParams);
			releaseMethod = cls.getMethod("release");
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			MediaLog.debug("CryptoProxy", "Failed to load PlayReadyMediaDrm: " + e);
			return false;
		}
		return true;
	}

	/**
	 * decrypt data from the source buffer into the destination buffer
	 * through the PlayReadyMediaCrypto object.
	 */
	public void decrypt(byte[] keyid, byte[] iv, int[] dstClear, int[] dstEncrypted, int subSamples,
	                    ByteBuffer srcBuffer, int srcOffset, ByteBuffer dstBuffer, int dstOffset) {
		try {
			decryptMethod.invoke(cryptoInstance, keyid, iv, dstClear, dstEncrypted,
							subSamples, srcBuffer, srcOffset, dstBuffer, dstOffset);
		} catch (NullPointerException | IllegalAccessException e) {
			// A NullPointerException here means the method or the instance was never set. It is
			// reported as IllegalStateException, like an access failure.
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			// The target's own exception is unwrapped so callers see the IllegalStateException or
			// IllegalArgumentException it threw. Any other cause is wrapped in
			// IllegalStateException.
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			} else if (cause instanceof IllegalArgumentException) {
				throw (IllegalArgumentException) cause;
			}
			throw new IllegalStateException("unhandled exception " + cause, cause);
		}
	}

	/**
	 * release the underlying crypto object.
	 */
	public void release() throws IllegalStateException {
		try {
			releaseMethod.invoke(cryptoInstance);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			// Unlike decrypt, every failure from release is wrapped, including an
			// IllegalStateException thrown by the target.
			throw new IllegalStateException("unhandled exception " + cause, cause);
		}
	}
}
