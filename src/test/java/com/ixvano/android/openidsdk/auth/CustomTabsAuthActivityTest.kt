/*
 * Robolectric tests of the way back from a Custom Tab. The receiver registered in init on
 * LocalBroadcastManager collects every broadcast with ConnectAuthTask's result action, so each
 * test can check that exactly one result went out. The first test follows a callback URI from
 * RedirectActivity into CustomTabsAuthActivity; the second leaves the host and comes back with no
 * redirect; the third sends the ID manager's broadcasts to the event receiver.
 */
package com.ixvano.android.openidsdk.auth

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Custom Tab's way back: the redirect screen, the tab's host screen, and its result broadcast. */
@RunWith(RobolectricTestRunner::class)
class CustomTabsAuthActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val results = mutableListOf<Intent>()

    init {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.add(intent)
            }
        }, IntentFilter(ConnectAuthTask.ACTION_CUSTOMTAB_RESULT))
    }

    @Test
    fun redirectIsHandedOnToTheWaitingTask() {
        val uri = Uri.parse("https://app.example/cb?code=c1")
        val redirect = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).create().get()
        val next = shadowOf(redirect).nextStartedActivity
        // RedirectActivity finishes as soon as it is created and forwards the callback URI to
        // CustomTabsAuthActivity.
        assertTrue(redirect.isFinishing)
        assertEquals(CustomTabsAuthActivity::class.java.name, next.component!!.className)

        val host = Robolectric.buildActivity(CustomTabsAuthActivity::class.java, next).setup().get()
        // Local broadcasts are delivered through the main looper, so it is idled before results is
        // read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(host.isFinishing)
        assertEquals(uri.toString(), results.single().getStringExtra(ConnectAuthTask.EXTRA_RESPONSE_URI))
    }

    @Test
    fun comingBackWithoutARedirectIsACancel() {
        val tab = Intent(Intent.ACTION_VIEW, Uri.parse("https://id.example/authorize"))
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        CustomTabsAuthActivity.launch(caller, tab)
        val controller = Robolectric.buildActivity(CustomTabsAuthActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        // launch starts the host, and the host opens the tab intent it was given.
        assertEquals(tab.data, shadowOf(controller.get()).nextStartedActivity.data)

        // Pausing and resuming stands for the user returning from the tab; with no redirect
        // received, the host finishes and broadcasts a cancel.
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(controller.get().isFinishing)
        assertTrue(results.single().getBooleanExtra(ConnectAuthTask.EXTRA_USER_CANCELED, false))
    }

    @Test
    fun idManagerEventsReachTheListener() {
        val events = mutableListOf<DocomoIdBridge.EventListener.Event>()
        // The listener is a static field, so it is cleared afterwards to keep it out of other
        // tests; events must arrive in broadcast order.
        DocomoIdEventReceiver.mEventListener = DocomoIdBridge.EventListener { events.add(it) }
        app.sendBroadcast(Intent("com.ixvano.android.idmanager.action.DOCOMOID_REMOVED"))
        app.sendBroadcast(Intent("com.ixvano.android.idmanager.action.DOCOMOID_SET_DEFAULT"))
        shadowOf(Looper.getMainLooper()).idle()
        DocomoIdEventReceiver.mEventListener = null

        assertEquals(listOf(DocomoIdBridge.EventListener.Event.REMOVED, DocomoIdBridge.EventListener.Event.SETDEFAULT), events)
    }
}
