/*
 * Exposes a license object whose class is found at runtime by name, calling its getters through
 * reflection. The constructor first resolves every needed Method on that class and then stores the
 * target. Each public getter invokes one cached Method on the stored object and turns any
 * reflection or call failure into IllegalStateException, so callers such as LicenseInfo see a
 * single unchecked exception type.
 */
package app.drm.playready;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public class MediaLicenseWrapper {
    private Method statusMethod;
    private Method isUsableMethod;
    private Method isPersistentMethod;
    private Method expirationDateMethod;
    private Method expirationBeginDateMethod;
    private Method expirationEndDateMethod;
    private Method firstPlayExpirationSecondsMethod;
    private Method firstPlayExpirationEndDateMethod;
    private Method toStringMethod;
    private Method errorMessageMethod;

    /**
     * Target of every invoke. The constructor stores it without a null check, so a null here only
     * shows up at the first getter call, as IllegalStateException wrapping the
     * NullPointerException that invoke throws for a null target.
     */
    private Object licenseObject;

    /**
     * Methods are looked up before the target is stored, so a missing class or any one missing
     * method aborts construction with ReflectiveOperationException.
     */
    MediaLicenseWrapper(Object obj) throws ReflectiveOperationException {
        loadMethods();
        licenseObject = obj;
    }

    private void loadMethods() throws ReflectiveOperationException {
        // Class.forName throws ClassNotFoundException when this class is not on the class path.
        // Each getMethod then throws NoSuchMethodException unless a public no-argument method of
        // that name exists.
        Class<?> clz = Class.forName("com.inisoft.playready.android.MediaLicense");

        statusMethod = clz.getMethod("getStatus");
        isUsableMethod = clz.getMethod("isUsable");
        isPersistentMethod = clz.getMethod("isPersistent");
        expirationDateMethod = clz.getMethod("getExpirationDate");
        expirationBeginDateMethod = clz.getMethod("getExpirationBeginDate");
        expirationEndDateMethod = clz.getMethod("getExpirationEndDate");
        firstPlayExpirationSecondsMethod = clz.getMethod("getFirstPlayExpirationSeconds");
        firstPlayExpirationEndDateMethod = clz.getMethod("getFirstPlayExpirationEndDate");
        toStringMethod = clz.getMethod("toString");
        errorMessageMethod = clz.getMethod("getErrorMessage");
    }

    public Date getExpirationBeginDate() {
        try {
            // The cast assumes the reflected method returns a Date; a null result casts fine and
            // is returned as null.
            return (Date) expirationBeginDateMethod.invoke(licenseObject);
        } catch (NullPointerException | IllegalAccessException | ClassCastException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        } catch (InvocationTargetException ex2) {
            Throwable target = ex2.getTargetException();
            if (target instanceof IllegalStateException) {
                IllegalStateException ex3 = (IllegalStateException) target;
                throw ex3;
            } else {
                throw new IllegalStateException("Unhandled exception " + target, target);
            }
        }
    }

    public Date getExpirationEndDate() {
        try {
            return (Date) expirationEndDateMethod.invoke(licenseObject);
        } catch (NullPointerException | IllegalAccessException | ClassCastException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        } catch (InvocationTargetException ex2) {
            Throwable target = ex2.getTargetException();
            if (target instanceof IllegalStateException) {
                IllegalStateException ex3 = (IllegalStateException) target;
                throw ex3;
            } else {
                throw new IllegalStateException("Unhandled exception " + target, target);
            }
        }
    }

    public int getFirstPlayExpirationSeconds() {
        try {
            // Unboxing a null Integer throws NullPointerException, which the first catch turns
            // into IllegalStateException, so a null result is never returned as 0.
            return ((Integer) firstPlayExpirationSecondsMethod.invoke(licenseObject)).intValue();
        } catch (NullPointerException | IllegalAccessException | ClassCastException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        } catch (InvocationTargetException ex2) {
            Throwable target = ex2.getTargetException();
            if (target instanceof IllegalStateException) {
                IllegalStateException ex3 = (IllegalStateException) target;
                throw ex3;
            } else {
                throw new IllegalStateException("Unhandled exception " + target, target);
            }
        }
    }

    public int getStatus() {
        try {
            return ((Integer) statusMethod.invoke(licenseObject)).intValue();
        } catch (NullPointerException | IllegalAccessException | ClassCastException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        } catch (InvocationTargetException ex2) {
            Throwable target = ex2.getTargetException();
            if (target instanceof IllegalStateException) {
                IllegalStateException ex3 = (IllegalStateException) target;
                throw ex3;
            } else {
                throw new IllegalStateException("Unhandled exception " + target, target);
            }
        }
    }

    public boolean isPersistent() {
        try {
            // Same unboxing rule: a null Boolean becomes IllegalStateException rather than false.
            return ((Boolean) isPersistentMethod.invoke(licenseObject)).booleanValue();
        } catch (NullPointerException | IllegalAccessException | ClassCastException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        } catch (InvocationTargetException ex2) {
            Throwable target = ex2.getTargetException();
            if (target instanceof IllegalStateException) {
                IllegalStateException ex3 = (IllegalStateException) target;
                throw ex3;
            } else {
                throw new IllegalStateException("Unhandled exception " + target, target);
            }
        }
    }

    @Override
    public String toString() {
        try {
            // Unlike Object.toString this can throw IllegalStateException, including from string
            // concatenation or logging that calls it.
            return (String) toStringMethod.invoke(licenseObject);
        } catch (NullPointerException | IllegalAccessException | ClassCastException ex) {
            throw new IllegalStateException("failed to invoke DRM method", ex);
        } catch (InvocationTargetException ex2) {
            Throwable target = ex2.getTargetException();
            if (target instanceof IllegalStateException) {
                IllegalStateException ex3 = (IllegalStateException) target;
                throw ex3;
            } else {
                throw new IllegalStateException("Unhandled exception " + target, target);
            }
        }
    }
}
