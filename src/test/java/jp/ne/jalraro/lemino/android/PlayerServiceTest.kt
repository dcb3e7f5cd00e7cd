/*
 * Drives PlayerService through three start commands in order. Open stores a title and body without
 * going to the foreground. Starting background playback puts the service in the foreground with a
 * notification built from those values on lemino_channel. Stopping takes it out of the foreground
 * and removes the notification.
 */
package jp.ne.jalraro.lemino.android

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Background playback on the actions MainActivity sends (open, start, stop). */
@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    @Test
    fun startsAndStopsBackgroundPlayback() {
        val controller = Robolectric.buildService(PlayerService::class.java).create()
        val service = shadowOf(controller.get())
        controller.withIntent(Intent(PlayerService.ACTION_PLAYER_OPEN).putExtra(PlayerService.PARAM_TITLE, "clip")
            .putExtra(PlayerService.PARAM_BODY, "episode 1")).startCommand(0, 1)
        // Open alone must not bring the service to the foreground.
        assertNull(service.lastForegroundNotification)

        // Each command gets the next start id, as the system gives them.
        controller.withIntent(Intent(PlayerService.ACTION_START_BG_PLAYBACK)).startCommand(0, 2)
        val notification = service.lastForegroundNotification
        assertEquals("clip", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("episode 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("lemino_channel", notification.channelId)

        controller.withIntent(Intent(PlayerService.ACTION_STOP_BG_PLAYBACK)).startCommand(0, 3)
        assertTrue(service.isForegroundStopped)
        // This is true only when stopForeground was asked to remove the notification as well.
        assertTrue(service.notificationShouldRemoved)
    }
}
