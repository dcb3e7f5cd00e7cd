package jp.ne.jalraro.lemino.android.d_account_connect

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * Starts the login SDK's singletons afresh: they keep the first Application they were given, as in one app
 * process, and each Robolectric test has its own Application.
 */
fun startLoginSdkAfresh() {
    fun reset(className: String, empty: Any?) {
        val field = Class.forName(className).getDeclaredField("INSTANCE_REF").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        (field.get(null) as AtomicReference<Any?>).set(empty)
    }
    reset("com.ixvano.android.oidcsdk.auth.AuthorizationManager", null)
    reset("com.ixvano.android.openidconnectsdk.auth.AuthorizationManager", null)
    reset("com.ixvano.android.openidconnectsdk.auth.AuthorizationManager\$AuthStateManager", WeakReference(null))
}
