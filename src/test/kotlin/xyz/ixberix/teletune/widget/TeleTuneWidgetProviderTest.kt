/*
 * A Robolectric test that places one TeleTune widget through the shadow AppWidgetManager and
 * starts playing two tracks. It then reads the widget's views as the shadow inflates them: title
 * and artist text and the play/pause icon. It also clicks the next, play/pause and root views and
 * checks the player and the started activity.
 */
package xyz.ixberix.teletune.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import xyz.ixberix.teletune.MainActivity
import xyz.ixberix.teletune.R
import xyz.ixberix.teletune.appContext
import xyz.ixberix.teletune.player.AudioPlayerHolder
import xyz.ixberix.teletune.resetSingletons
import xyz.ixberix.teletune.retainedTracks
import xyz.ixberix.teletune.waitUntil

@RunWith(RobolectricTestRunner::class)
class TeleTuneWidgetProviderTest {
    @Before
    fun reset() = resetSingletons()

    @Test
    fun `the widget shows the playing track, its next button moves the player on and a tap opens the app`() {
        val tracks = retainedTracks("a", "b", seconds = 600)
        val widgets = shadowOf(AppWidgetManager.getInstance(appContext))
        val id = widgets.createWidget(TeleTuneWidgetProvider::class.java, R.layout.widget_teletune)
        val player = AudioPlayerHolder.getOrCreate(appContext)
        player.play(tracks[0], tracks)
        waitUntil { player.isPlaying.value }

        val view = widgets.getViewFor(id)!!
        // This throws if the widget layout has no view with that id.
        fun <T : View> find(viewId: Int): T = view.findViewById<T>(viewId)!!
        fun text(viewId: Int) = find<TextView>(viewId).text.toString()
        // The icon is compared by ConstantState, not by Drawable object, because getDrawable
        // returns a new Drawable on each call.
        fun playPauseIcon() = find<ImageView>(R.id.widget_btn_play_pause).drawable.constantState
        // The widget only changes after the player reports its track, so the test polls instead of
        // asserting at once.
        waitUntil { text(R.id.widget_track_title) == "Song a" }
        assertEquals("Artist a", text(R.id.widget_track_artist))
        // While playing, the button shows the pause icon.
        assertEquals(appContext.getDrawable(R.drawable.ic_widget_pause)!!.constantState, playPauseIcon())

        find<View>(R.id.widget_btn_next).performClick()
        waitUntil { player.currentTrack.value?.localId == "b" && text(R.id.widget_track_title) == "Song b" }
        find<View>(R.id.widget_btn_play_pause).performClick()
        // Once paused, the button switches to the play icon.
        waitUntil { playPauseIcon() == appContext.getDrawable(R.drawable.ic_widget_play)!!.constantState }

        find<View>(R.id.widget_root).performClick()
        // The shadow Application records started activities, so the root click is checked through
        // nextStartedActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(android.app.Application::class.java.cast(appContext)).nextStartedActivity.component?.className)
    }
}
