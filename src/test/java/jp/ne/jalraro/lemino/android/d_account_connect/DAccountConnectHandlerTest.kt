/*
 * Drives the d-account login handler through the login SDK's own activities under Robolectric.
 * getAuthCode starts AuthenticationActivity for result on a set-up host Activity, which starts
 * AuthWebViewActivity. The test follows the WebView's first URL against SignInServer and feeds the
 * redirect back through the WebView client, RedirectActivity and the login screen. It then passes
 * the login result to DAccountConnectWrapper and reads the Dart reply from RecordingResult. Tests
 * that complete a sign-in install FakeAndroidKeyStore first.
 */
package jp.ne.jalraro.lemino.android.d_account_connect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.ixvano.android.openidconnectsdk.auth.AuthWebViewActivity
import com.ixvano.android.openidconnectsdk.auth.AuthenticationActivity
import com.ixvano.android.openidconnectsdk.auth.IdToken
import com.ixvano.android.openidconnectsdk.auth.RedirectActivity
import io.flutter.embedding.engine.FlutterEngine
import jp.ne.jalraro.lemino.android.Device
import jp.ne.jalraro.lemino.android.GET_AUTH_CODE_REQUEST_CODE
import jp.ne.jalraro.lemino.android.RecordingResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.security.SignatureException

@RunWith(RobolectricTestRunner::class)
class DAccountConnectHandlerTest {
    private val engine = FlutterEngine(RuntimeEnvironment.getApplication())
    /**
     * Set up (created, started and resumed), so that it can start activities for result.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        DAccountConnectHandler().register(engine, host)
    }

    /**
     * The SDK's singletons are reset before each test; otherwise they would keep an earlier test's
     * Application.
     */
    @Before
    fun startSdkAfresh() = startLoginSdkAfresh()

    private fun call(method: String, args: Any?) = RecordingResult().also {
        engine.dartExecutor.call(DAccountConnectPlatformInterface.CHANNEL, method, args, it)
    }

    /** Idles the main looper until [started] gives an intent (the SDK's checks run on workers). */
    private fun <T> await(started: () -> T?): T {
        // At most 500 rounds of 10 ms each, roughly 5 s, before the test fails.
        repeat(500) {
            // Runs work that the SDK's workers posted to the main looper, including the activity
            // start being waited for.
            shadowOf(Looper.getMainLooper()).idle()
            started()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no activity was started")
    }

    /** Asks for an auth code and opens the SDK's login screen up to its start of the WebView. */
    private fun openLogin(server: SignInServer, scope: String):
            Triple<RecordingResult, ActivityController<AuthenticationActivity>, Intent> {
        Device.goOnline(RuntimeEnvironment.getApplication())
        val result = call("getAuthCode", mapOf(
            "clientId" to "lemino", "redirectUri" to "https://app.example/callback", "scope" to scope,
            "issuer" to server.base, "authorizationEndpointUri" to "${server.base}/authorize",
            "tokenEndpointUri" to "${server.base}/token", "userInfoEndpointUri" to "${server.base}/userinfo"
        ))
        // Started for result on the host once the SDK's background flow-control step is done.
        val started = await { shadowOf(host).nextStartedActivityForResult }
        // The login screen must be started with GET_AUTH_CODE_REQUEST_CODE.
        assertEquals(GET_AUTH_CODE_REQUEST_CODE, started.requestCode)
        // Drained so that this start is not returned by a later nextStartedActivity check on the
        // host.
        shadowOf(host).nextStartedActivity // the same start, as the plain list records it
        // Built from the started intent; setting it up makes it start the WebView activity.
        val login = Robolectric.buildActivity(AuthenticationActivity::class.java, started.intent).setup()
        val webIntent = await { shadowOf(login.get()).nextStartedActivity }
        assertEquals(AuthWebViewActivity::class.java.name, webIntent.component?.className)
        // Paused so that the later newIntent(...).resume() looks like a return from the browser.
        login.pause()
        return Triple(result, login, webIntent)
    }

    /**
     * Signs in through the SDK's screens as a user would, with the WebView's part played against the
     * sign-in stand-in (whose redirect passes through [onTheWay]), and returns the reply the app sends to Dart.
     */
    private fun signIn(server: SignInServer, scope: String, onTheWay: (Uri) -> Uri = { it }): List<Any?> {
        val (result, login, webIntent) = openLogin(server, scope)
        val web = Robolectric.buildActivity(AuthWebViewActivity::class.java, webIntent).setup().get()
        // The WebView is the first child of the first child of the content view, so this lookup
        // depends on the SDK's layout.
        val webView = (web.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
        // lastLoadedUrl is the authorize URL. The server's Location is the redirect, which
        // onTheWay may rewrite.
        val location = onTheWay(Uri.parse(server.follow(shadowOf(webView).lastLoadedUrl)))
        // The client must return true, taking the redirect over itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = location
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }))
        // The WebView activity hands the redirect to RedirectActivity, which forwards it to the
        // login screen.
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, shadowOf(web).nextStartedActivity).setup().get()
        login.newIntent(shadowOf(redirect).nextStartedActivity).resume()
        // As MainActivity.onActivityResult does for request code 1000.
        DAccountConnectWrapper.instance.notifyResult(shadowOf(login.get()).resultIntent)
        // Lets the reply to getAuthCode reach the RecordingResult.
        shadowOf(Looper.getMainLooper()).idle()
        return result.replies
    }

    @Test
    fun signInGivesTheTokenRequestElementsUntilLogout() {
        // A successful sign-in stores the SDK's encrypted state, which needs the keystore
        // provider.
        FakeAndroidKeyStore.install()
        SignInServer().use { server ->
            assertEquals(listOf<Any?>(0), signIn(server, "openid"))
            val elements = call("getTokenReqElements", null).replies.single() as Map<*, *>
            // The authCode returned is the one code the server issued. Exactly three keys are
            // expected.
            assertEquals(server.issuedCodes.single(), elements["authCode"])
            assertEquals(setOf("authCode", "codeVerifier", "nonce"), elements.keys)
            call("logout", null)
            // After logout, the elements come back as an empty map.
            assertEquals(emptyMap<String, String>(), call("getTokenReqElements", null).replies.single())
        }
    }

    @Test
    fun idAppSignInIsRepliedWithoutOpeningTheBrowserAgain() {
        FakeAndroidKeyStore.install()
        SignInServer().use { server ->
            val (result, login, webIntent) = openLogin(server, "openid")
            // The ID app signs the user in and answers the login screen with the normal redirect.
            val redirect = Uri.parse(server.follow(webIntent.getStringExtra("requestUri")!!))
            // Answers with request code 1, RESULT_OK and the redirect as data; the login screen
            // finishes at once.
            shadowOf(login.get()).callOnActivityResult(1, Activity.RESULT_OK, Intent().setData(redirect))
            assertTrue(login.get().isFinishing)
            DAccountConnectWrapper.instance.notifyResult(shadowOf(login.get()).resultIntent)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf<Any?>(0), result.replies)
        }
    }

    @Test
    fun authorizeErrorIsReplied() {
        SignInServer().use { server ->
            assertEquals(listOf<Any?>(-1005), signIn(server, "profile"))
        }
    }

    @Test
    fun loginPageLeavingHttpsIsRefused() {
        SignInServer().use { server ->
            assertEquals(listOf<Any?>(-1014), signIn(server, "openid") { Uri.parse("http://127.0.0.1/plain") })
        }
    }

    @Test
    fun redirectWithAnotherStateIsRefused() {
        SignInServer().use { server ->
            val reply = signIn(server, "openid") { uri ->
                Uri.parse(uri.toString().replace("state=", "state=forged"))
            }
            assertEquals(listOf<Any?>(-1010), reply)
        }
    }

    /** ID tokens are read by IdToken.from with the client secret as their signature key. */
    @Test
    fun unsignedIdTokenIsRefused() {
        // The plain JSON carries no signature, so reading it throws SignatureException.
        assertThrows(SignatureException::class.java) {
            IdToken.from("""{"iss": "https://id.example", "sub": "user-1", "aud": "lemino", "exp": 4102444800, "iat": 0}""", "secret")
        }
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(call("getAuthCodes", null).notImplemented)
    }
}
