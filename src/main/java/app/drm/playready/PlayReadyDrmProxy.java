/*
 * Wraps the proprietary PlayReady DRM class behind reflection so the player can drive sessions,
 * licenses and provisioning without a compile-time dependency on it. The constructor resolves
 * every Method and Field handle once in loadMethods, then creates the library object, and each
 * public method invokes one cached handle on that object. Failures are translated the same way
 * throughout: IllegalAccessException or NullPointerException becomes IllegalStateException, and
 * InvocationTargetException is unwrapped so the library's IllegalStateException and a few declared
 * checked exceptions propagate unchanged while other causes are wrapped. Library results are
 * copied through cached public fields into ExoPlayer's KeyRequest and ProvisionRequest, and events
 * reach an EventListener through a dynamic proxy.
 */
package app.drm.playready;

import android.content.Context;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Build;
import android.os.Handler;

import com.google.android.exoplayer2.drm.ExoMediaDrm;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * proxy interface for the PlayReady DRM implementation.  This
 * proxy only uses reflection to access the proprietary classes, so loading
 * this class is safe even if the libraries are missing.  Use
 * isAvailable() to determine whether support for PlayReady DRM is present.
 */
class PlayReadyDrmProxy {
	/**
	 * Cached result of the PlayReadyMediaDrm class lookup: null until isAvailable first runs, then
	 * fixed for the process; isAvailable is static synchronized, so the class lock guards it.
	 */
	private static Boolean available;
	private Constructor drmConstructor;
	/**
	 * Receiver for every reflective call; a null here makes Method.invoke throw
	 * NullPointerException, which each wrapper reports as IllegalStateException.
	 */
	private Object drmInstance;
	/**
	 * Interface the event listener proxy implements; assigned as a side effect inside the array
	 * initializer in loadMethods.
	 */
	private Class onEventListenerClass;
	/**
	 * Kept so the event handler can check that the first onEvent parameter type is exactly this
	 * class.
	 */
	private Class mediaDrmClass;
	private Method getPropertyStringMethod;
	private Method setPropertyStringMethod;
	private Method setOnEventListenerMethod;
	private Method releaseMethod;
	private Method closeMethod;
	private Method setPropertyByteArrayMethod;
	/**
	 * This and the key status listener setter are looked up only on Android M (API 23) and later,
	 * and stay null below it.
	 */
	private Method setOnExpirationUpdateListenerMethod;
	private Method setOnKeyStatusChangeListenerMethod;
	private Method getPropertyByteArrayMethod;
	private Method openSessionMethod;
	private Method closeSessionMethod;
	private Method getProvisionRequestMethod;
	private Method provideProvisionResponseMethod;
	private Method getKeyRequestMethod;
	private Method provideKeyResponseMethod;
	private Method restoreKeysMethod;
	private Method getLicenseMethod;
	private Method deleteLicenseMethod;
	private Method cleanupMethod;
	private Method deleteStorageFileMethod;

	/**
	 * Public fields of the library's KeyRequest and ProvisionRequest classes, read from each
	 * returned object to build ExoPlayer's request types.
	 */
	private Field keyRequestTypeField;
	private Field keyRequestDataField;
	private Field keyRequestDefaultUrlField;
	private Field provisionRequestDataField;
	private Field provisionDefaultUrlField;
	private Field provisionRequestPropertiesField;

	/**
	 * Listener interfaces resolved only on API 23 and later, together with their Handler-taking
	 * setters.
	 */
	private Class keyStatusListenerClass;
	private Class expirationListenerClass;

	/**
	 * create a new instance of a PlayReadyMediaDrm object through reflection.
	 *
	 * @throws ReflectiveOperationException          if the proprietary API loading fails
	 */
	PlayReadyDrmProxy() throws ReflectiveOperationException {
		// Any missing class, method or field throws here, so the constructor fails before a
		// library object is created.
		loadMethods();
		// Uses the no-argument constructor resolved from the empty parameter array in loadMethods.
		drmInstance = drmConstructor.newInstance();
	}

	/**
	 * calls the static setup method of PlayReadyMediaDrm with the given
	 * context and string.
	 *
	 * @throws UnsatisfiedLinkError if the PlayReadyMediaDrm class or its setup method cannot be used
	 */
	public static void initialize(final Context context, final String wrmValue)
					throws IOException, UnsatisfiedLinkError {
		// setup is static, so invoke receives null as its receiver.
		try {
			Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm")
							.getMethod("setup", Context.class, String.class)
							.invoke(null, context, wrmValue);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
			// Reflection failures surface as UnsatisfiedLinkError; the caught exception is not
			// chained as a cause.
			throw new UnsatisfiedLinkError("Failed to load PlayReadyMediaDrm");
		} catch (InvocationTargetException e) {
			// Unwraps what setup threw: IllegalStateException and IOException propagate unchanged,
			// anything else is wrapped in IllegalStateException with the cause kept.
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			} else if (cause instanceof IOException) {
				throw (IOException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * Compares two parameter type arrays element by element with identity; two nulls match,
	 * exactly one null does not. For example {byte[], int} and {byte[], Integer} differ because
	 * int.class and Integer.class are distinct Class objects.
	 */
	private static boolean sameParameterTypes(Class[] lhs, Class[] rhs) {
		if (lhs == null && rhs == null) {
			return true;
		} else if ((lhs != null && rhs == null) || lhs == null) {
			return false;
		}
		if (lhs.length != rhs.length) {
			return false;
		}
		for (int i = 0; i < lhs.length; i++) {
			if (lhs[i] != rhs[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * invoked to determine whether the proprietary DRM API is present on the
	 * current system.  This only checks that the PlayReadyMediaDrm and
	 * PlayReadyMediaCrypto classes can be loaded.
	 *
	 * @return whether the DRM exists
	 */
	public synchronized static boolean isAvailable() {
		// Only this class's lookup is cached here; PlayReadyCryptoProxy keeps its own cache for
		// the crypto class.
		if (available == null) {
			try {
				Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm");
				available = Boolean.TRUE;
			} catch (ClassNotFoundException e) {
				available = Boolean.FALSE;
			}
		}
		// Both classes must be loadable; the Boolean is non-null by this point, so unboxing it for
		// && cannot throw.
		return available && PlayReadyCryptoProxy.isAvailable();
	}

	/**
	 * Resolves every handle in one pass; the first missing class, method or field aborts with its
	 * ReflectiveOperationException and leaves the handles after it unset.
	 */
	private void loadMethods() throws ReflectiveOperationException {
		final Class byteArrayClass = byte[].class;
		final Class stringClass = String.class;
		// Integer.TYPE is the primitive int class, so getMethod matches int parameters rather than
		// Integer.
		final Class intClass = Integer.TYPE;
		final Class mapClass = Map.class;

		final Class[] ctorParams = new Class[0];
		final Class[] drmSetListenerParams;
		final Class[] drmSetKeyChangeListenerParams;
		final Class[] drmSetExpUpdateListenerParams;

		final Class[] getPropertyParamType = new Class[]{stringClass};
		final Class[] setPropertyParamType = new Class[]{stringClass, stringClass};

		final Class[] setPropertyByteArrayParams = new Class[]{stringClass,
						byteArrayClass};
		final Class[] closeSessionParams = new Class[]{byteArrayClass};
		final Class[] getKeyRequestParams = new Class[]{byteArrayClass, byteArrayClass, stringClass,
						intClass, mapClass};
		final Class[] restoreKeysParams = new Class[]{byteArrayClass, byteArrayClass};
		final Class[] getLicenseParams = new Class[]{byteArrayClass, byteArrayClass};
		final Class[] provideProvisionResponseParams = new Class[]{byteArrayClass};
		final Class[] provideKeyResponseParams = new Class[]{byteArrayClass, byteArrayClass};
		final Class cls = Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm");
		mediaDrmClass = cls;

		drmConstructor = cls.getConstructor(ctorParams);
		// The OnEventListener class is stored into its field inside the array initializer, so
		// setOnEventListener can later build a proxy for it.
		drmSetListenerParams = new Class[]{
						onEventListenerClass =
										Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm$OnEventListener")
		};
		setOnEventListenerMethod = cls.getMethod("setOnEventListener", drmSetListenerParams);
		// On releases below API 23 these nested listener classes are never loaded, so their
		// absence there cannot make loading fail.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			keyStatusListenerClass =
							Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm$OnKeyStatusChangeListener");
			drmSetKeyChangeListenerParams = new Class[]{keyStatusListenerClass, Handler.class};
			expirationListenerClass =
							Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm$OnExpirationUpdateListener");
			drmSetExpUpdateListenerParams = new Class[]{expirationListenerClass, Handler.class};
			setOnKeyStatusChangeListenerMethod =
							cls.getMethod("setOnKeyStatusChangeListener", drmSetKeyChangeListenerParams);
			setOnExpirationUpdateListenerMethod =
							cls.getMethod("setOnExpirationUpdateListener", drmSetExpUpdateListenerParams);
		}
		releaseMethod = cls.getMethod("release");
		closeMethod = cls.getMethod("close");
		setPropertyByteArrayMethod = cls.getMethod("setPropertyByteArray", setPropertyByteArrayParams);
		getPropertyByteArrayMethod = cls.getMethod("getPropertyByteArray", getPropertyParamType);
		setPropertyStringMethod = cls.getMethod("setPropertyString", setPropertyParamType);
		getPropertyStringMethod = cls.getMethod("getPropertyString", getPropertyParamType);
		openSessionMethod = cls.getMethod("openSession");
		closeSessionMethod = cls.getMethod("closeSession", closeSessionParams);
		getProvisionRequestMethod = cls.getMethod("getProvisionRequest");
		provideProvisionResponseMethod = cls.getMethod("provideProvisionResponse",
						provideProvisionResponseParams);
		getKeyRequestMethod = cls.getMethod("getKeyRequest", getKeyRequestParams);
		provideKeyResponseMethod = cls.getMethod("provideKeyResponse",
						provideKeyResponseParams);
		restoreKeysMethod = cls.getMethod("restoreKeys", restoreKeysParams);
		getLicenseMethod = cls.getMethod("getLicense", getLicenseParams);
		// deleteLicense has the same (byte[], byte[]) signature as getLicense, so the same
		// parameter array is reused.
		deleteLicenseMethod = cls.getMethod("deleteLicense", getLicenseParams);
		cleanupMethod = cls.getMethod("cleanup");
		// The single primitive int parameter is passed directly through getMethod's varargs
		// instead of in an array.
		deleteStorageFileMethod = cls.getMethod("deleteStorageFile", intClass);

		// Nested classes are named with the binary $ separator, which Class.forName requires.
		Class keyRequestClass = Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm$KeyRequest");
		keyRequestTypeField = keyRequestClass.getField("requestType");
		keyRequestDataField = keyRequestClass.getField("data");
		keyRequestDefaultUrlField = keyRequestClass.getField("defaultUrl");

		Class provisionRequestClass = Class.forName("com.inisoft.playready.android.PlayReadyMediaDrm$ProvisionRequest");
		provisionRequestDataField = provisionRequestClass.getField("data");
		provisionDefaultUrlField = provisionRequestClass.getField("defaultUrl");
		provisionRequestPropertiesField = provisionRequestClass.getField("requestProperties");
	}

	/**
	 * retrieve a key request from the DRM.
	 *
	 * @param keyId          key id
	 * @param initData       initialization data
	 * @param mimeType       mime type
	 * @param keyType        key type
	 * @param optionalParams optional parameters
	 * @return the data and default URL of the request
	 */
	public ExoMediaDrm.KeyRequest
	getKeyRequest(byte[] keyId, byte[] initData, String mimeType, int keyType,
	              Map<String, String> optionalParams)
					throws IllegalStateException,
					NotProvisionedException {
		// keyType is boxed to Integer by invoke's varargs and unboxed by reflection into the int
		// parameter.
		try {
			Object result = getKeyRequestMethod.invoke(drmInstance,
							keyId, initData, mimeType, keyType, optionalParams);
			// If the library returned null, Field.get throws NullPointerException, which the first
			// catch turns into IllegalStateException.
			byte[] data = (byte[]) keyRequestDataField.get(result);
			// the request type is read but not passed on
			keyRequestTypeField.getInt(result);
			String defaultUrl = (String) keyRequestDefaultUrlField.get(result);

			// Only the request data and default URL go into ExoPlayer's KeyRequest.
			return new ExoMediaDrm.KeyRequest(data,
							defaultUrl);

		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			// NotProvisionedException is checked and declared, so it passes through unchanged like
			// IllegalStateException; any other cause is wrapped.
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			} else if (cause instanceof NotProvisionedException) {
				throw (NotProvisionedException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * invoke cleanup() on the PlayReady DRM.
	 */
	public void cleanup() throws IllegalStateException {
		try {
			// Only an IllegalStateException thrown by the library passes through unchanged; every
			// other cause is wrapped.
			cleanupMethod.invoke(drmInstance);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * invoke deleteStorageFile(int) on the PlayReady DRM.
	 */
	public void deleteStorageFile(int maxStorage) throws IllegalStateException {
		try {
			// maxStorage is boxed by invoke and unboxed into the library's int parameter.
			deleteStorageFileMethod.invoke(drmInstance, maxStorage);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * set a string-valued property on the drm.
	 *
	 * @param key   key name
	 * @param value key string value
	 */
	public void setPropertyString(String key, String value) {
		try {
			setPropertyStringMethod.invoke(drmInstance, key, value);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * set a byte-array property with the specified key
	 *
	 * @param key   the key name
	 * @param value the value
	 */
	public void setPropertyByteArray(String key, byte[] value) {
		try {
			setPropertyByteArrayMethod.invoke(drmInstance, key, value);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * register a listener for events of this DRM.  A dynamic proxy of the
	 * PlayReady OnEventListener interface forwards onEvent calls to it.
	 *
	 * @param listener the listener to register
	 */
	public void setOnEventListener(final EventListener listener) {
		try {
			// The handler answers every call made on the proxy; only onEvent is forwarded, and
			// every other method returns null.
			final InvocationHandler handler = new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					final Class byteArrayClass = byte[].class;
					final Class[] js;
					if ((method.getName().equals("onEvent"))) {
						Class[] ps = method.getParameterTypes();
						// The runtime signature must be (PlayReadyMediaDrm, byte[], int, int,
						// byte[]); on a mismatch the event is logged and dropped, which keeps the
						// casts of args below from failing.
						if (!sameParameterTypes(ps,
										(js = new Class[]{
														mediaDrmClass,
														byteArrayClass,
														Integer.TYPE,
														Integer.TYPE,
														byteArrayClass
										})))
							MediaLog.warn("DrmProxy", "invalid callback parameters");
						else
							listener.handleEvent(PlayReadyDrmProxy.this,
											(byte[]) args[1], (Integer) args[2],
											(Integer) args[3], (byte[]) args[4]);
					}
					// onEvent returns void, so null is the result the proxy must give.
					return null;
				}

			};
			// The proxy is defined in the listener interface's own class loader and implements
			// only that interface.
			final Object proxy =
							Proxy.newProxyInstance(onEventListenerClass.getClassLoader(),
											new Class[]{onEventListenerClass}, handler);
			// The library receives the proxy, not the caller's listener; events reach the listener
			// with this wrapper, not the raw library object, as the drm argument.
			setOnEventListenerMethod.invoke(drmInstance, proxy);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * close a session with the DRM.
	 *
	 * @param sessionId session identifier
	 */
	public void closeSession(byte[] sessionId) {
		try {
			closeSessionMethod.invoke(drmInstance, sessionId);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * delete a license from the DRM
	 *
	 * @param sessionId session identifier
	 * @param keyId     key identifier
	 */
	public void deleteLicense(byte[] sessionId, byte[] keyId) throws IllegalStateException {
		try {
			deleteLicenseMethod.invoke(drmInstance, sessionId, keyId);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * retrieve a byte-array property with the DRM with the
	 * specified key.
	 *
	 * @param key name of the property
	 * @return byte[] array of data
	 */
	public byte[] getPropertyByteArray(String key) {
		try {
			// A null property value from the library casts to null and is returned as null.
			return (byte[]) getPropertyByteArrayMethod.invoke(drmInstance, key);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * retrieve a string property with the DRM with the
	 * specified key.
	 *
	 * @param key name of the property
	 * @return string value of the property
	 */
	public String getPropertyString(String key) {
		try {
			return (String) getPropertyStringMethod.invoke(drmInstance, key);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * Wraps the library's license object in MediaLicenseWrapper. InvocationTargetException has to
	 * be caught before ReflectiveOperationException, its superclass, or the compiler rejects the
	 * later catch as unreachable.
	 */
	public MediaLicenseWrapper getLicense(byte[] sessionId, byte[] challenge) throws IllegalStateException {
		Object target;
		try {
			target = getLicenseMethod.invoke(drmInstance, sessionId, challenge);
			MediaLicenseWrapper wrapper = new MediaLicenseWrapper(target);
			return wrapper;

		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		} catch (NullPointerException | ReflectiveOperationException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		}
	}

	/**
	 * close the underlying DRM object.
	 */
	public void close() {
		try {
			// Same translation as the other wrappers: only the library's IllegalStateException
			// passes through unchanged.
			closeMethod.invoke(drmInstance);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * handle response to a provisioning request
	 *
	 * @param response server response
	 */
	public void provideProvisionResponse(byte[] response) {
		try {
			provideProvisionResponseMethod.invoke(drmInstance, response);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * retrieve a provisioning request with its data, default URL and
	 * request properties.
	 */
	public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
		Object result;

		try {
			result = getProvisionRequestMethod.invoke(drmInstance);
			// ClassCastException is caught as well, so a field value of an unexpected type is
			// reported as IllegalStateException.
			byte[] data = (byte[]) provisionRequestDataField.get(result);
			String defaultUrl = (String) provisionDefaultUrlField.get(result);
			@SuppressWarnings("unchecked")
			Map<String, String> reqProperties = (Map<String, String>)provisionRequestPropertiesField.get(result);
			return new ExoMediaDrm.ProvisionRequest(data, defaultUrl);

		} catch (NullPointerException | IllegalAccessException | ClassCastException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * supply a key response to the DRM.
	 *
	 * @param keyId    the key id
	 * @param response the data to supply
	 * @return the byte array returned by the DRM
	 */
	public byte[] provideKeyResponse(byte[] keyId, byte[] response)
					throws IllegalStateException {
		try {
			// The library's result is cast and returned unchanged, so a null result reaches the
			// caller as null.
			Object result = provideKeyResponseMethod.invoke(drmInstance, keyId, response);
			return (byte[]) result;

		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * restores keys to a session.
	 *
	 * @param sessionId session identifier
	 * @param keySetId  key set identifier
	 */
	public void restoreKeys(byte[] sessionId, byte[] keySetId) throws IllegalStateException {
		try {
			restoreKeysMethod.invoke(drmInstance, sessionId, keySetId);
		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * open a session with the DRM
	 *
	 * @return the session identifier
	 */
	public byte[] openSession()
					throws NotProvisionedException, ResourceBusyException
	{
		try {
			Object result =
							openSessionMethod.invoke(drmInstance);
			return (byte[]) result;

		} catch (NullPointerException | IllegalAccessException e) {
			throw new IllegalStateException("failed to invoke DRM method", e);
		} catch (InvocationTargetException e) {
			// IllegalStateException, NotProvisionedException and ResourceBusyException pass
			// through unchanged; any other cause is wrapped in IllegalStateException.
			Throwable cause = e.getTargetException();
			if (cause instanceof IllegalStateException) {
				throw (IllegalStateException) cause;
			} else if (cause instanceof NotProvisionedException) {
				throw (NotProvisionedException) cause;
			} else if (cause instanceof ResourceBusyException) {
				throw (ResourceBusyException) cause;
			}
			throw new IllegalStateException("Unhandled exception " + cause, cause);
		}
	}

	/**
	 * receives the events forwarded from the PlayReady DRM.
	 */
	public interface EventListener {
		/**
		 * drm is this wrapper rather than the library object, and event and extra arrive unboxed
		 * from the Integer arguments of onEvent.
		 */
		void handleEvent(PlayReadyDrmProxy drm,
		                 byte[] sessionId, int event, int extra, byte[] data);
	}
}
