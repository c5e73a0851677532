// Starts the TV display app as a TV runs it, with Robolectric as the device (the host's part only):
// the stubs/ menu server started (or -Dserver=URL of one running), tv_prefs "server_url" set to it,
// the network connected, MainActivity launched, the login typed and pressed when -Daccount and
// -Dpassword are given; then the app runs -Dseconds=N of real time, printing its log (tag
// TVDisplay), its toasts and the page shown; at the end a picture of the screen goes to target/.
package com.example.tvdisplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import menuserver.MenuServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * Runs as a JUnit test so that Robolectric supplies the Android framework; the qualifiers give a
 * landscape screen of 960 by 540 dp.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class StartApp {
    @Test
    fun run() {
        val givenServer = System.getProperty("server").orEmpty()
        // Port 0 lets the system pick a free port, and url then reads it back from the bound
        // socket.
        val menuServer = if (givenServer.isEmpty()) MenuServer(File("stubs/menu-data.json"), 0).also { it.start() } else null
        val serverUrl = menuServer?.url ?: givenServer
        println("[host] menu server: $serverUrl")
        val context = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the address is stored before the activity is built
        // below.
        context.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE).edit().putString("server_url", serverUrl).commit()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Gives the active network the INTERNET capability, the same setup
        // MainActivityTest.setInternet(true) makes before its launches.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // before the login is typed.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val account = System.getProperty("account").orEmpty()
        if (account.isNotEmpty()) {
            println("[host] logging in as $account")
            activity.findViewById<EditText>(R.id.etAccount).setText(account)
            activity.findViewById<EditText>(R.id.etPassword).setText(System.getProperty("password").orEmpty())
            activity.findViewById<View>(R.id.btnLogin).performClick()
        }

        // Unset gives 20 seconds, so with -Dseconds=5 the loop stops 5000 ms after this line; a
        // value that is not a whole number throws here.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "20").toInt()
        var logsShown = 0
        var toastsShown = 0
        var screen = ""
        // Each pass sleeps 100 ms of real time so network threads can answer, then advances the
        // paused main looper by the same 100 ms so its timers keep pace with the wall clock.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val logs = ShadowLog.getLogsForTag("TVDisplay")
            // Only entries added since the previous pass are printed, since logsShown holds how
            // many were already seen.
            logs.drop(logsShown).forEach { println("[log] ${it.msg}") }
            logsShown = logs.size
            // Only the latest toast text is printed, so when two toasts appear within one pass the
            // earlier one is never shown.
            if (ShadowToast.shownToastCount() > toastsShown) println("[toast] ${ShadowToast.getTextOfLatestToast()}")
            toastsShown = ShadowToast.shownToastCount()
            val now = screenOf(activity)
            // A line is printed only when the description changes, not on every pass.
            if (now != screen) println("[screen] $now")
            screen = now
        }

        val root = activity.window.decorView
        // The picture takes the decor view's laid-out size, and the view draws itself into it
        // through a Canvas.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        // The path is relative to the working directory, and its target folder must already exist
        // for the stream to open.
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] screen picture: $file")
        // Only a server started here is stopped; one given by -Dserver is left running.
        menuServer?.stop()
    }

    /**
     * Describes the page shown in words, for example "display page, menu page 2 of 3" when there
     * are three dots and the second has the active drawable.
     */
    private fun screenOf(activity: MainActivity): String {
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        if (shown(R.id.loginContainer)) return "login page"
        val dots = activity.findViewById<LinearLayout>(R.id.pageIndicator)
        // Backgrounds are compared by constantState because each getDrawable call makes a new
        // Drawable, while those from the same resource share their constant state.
        val active = ContextCompat.getDrawable(activity, R.drawable.dot_active)!!.constantState
        // With no dots, or none matching, page is null and the page part is left out.
        val page = (0 until dots.childCount).firstOrNull { dots.getChildAt(it).background.constantState == active }
        return "display page" + (if (page != null) ", menu page ${page + 1} of ${dots.childCount}" else "") +
            (if (shown(R.id.cacheImageView)) ", cached screenshot" else "") +
            (if (shown(R.id.offlineBadge)) ", offline badge" else "")
    }
}
