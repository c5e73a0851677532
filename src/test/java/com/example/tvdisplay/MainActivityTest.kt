/*
 * Checks MainActivity under Robolectric against a MockWebServer whose dispatcher records every
 * request and answers each path from the replies map, or with 404 for a path not set. setUp points
 * tv_prefs server_url at the mock server, sets a default heartbeat reply of need_refresh 0 and
 * marks the network online, all before a test builds the activity through launch or
 * launchLoggedIn. Tests drive the activity through its views, through its own members
 * (loadDisplayData, startHeartbeat, tvId, isOfflineMode and others) and by advancing the paused
 * main looper's clock. waitFor mixes real sleeps with looper idling, so answers from the HTTP
 * client's threads are posted and run. show finds the end of one load by counting the app's
 * TVDisplay log lines.
 */
package com.example.tvdisplay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * The dispatcher adds to this list on MockWebServer's threads while the test thread reads it,
     * so a copy-on-write list is used.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Keyed by path without the query string; a later reply for the same path replaces the earlier
     * one, including in the middle of a test.
     */
    private val replies = mutableMapOf<String, MockResponse>()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("tv_prefs", Context.MODE_PRIVATE)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Holds only the latest launch, so lifecycle calls such as the destroy in
     * backIsSwallowedAndDestroyStopsEverything act on the activity most recently built.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // Matching uses encodedPath, so "/tv-api/get-display-data.php?tv_id=7&token=tok"
                // is answered by the DISPLAY reply whatever its query holds.
                return replies[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // commit() stores the base URL synchronously, so it is in place before any launch in the
        // test.
        prefs.edit().putString("server_url", server.url("/").toString()).commit()
        // This default keeps heartbeats of logged-in launches from getting 404; tests that need
        // another answer replace it.
        reply(HEARTBEAT, """{"code":200,"msg":"ok","data":{"need_refresh":0}}""")
        setInternet(true)
    }

    @After
    fun tearDown() = server.shutdown()

    // ---- start ----

    @Test
    fun startWithoutLoginShowsLoginPageFullScreen() {
        val activity = launch()
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // Checks that starting the activity requested the storage permission.
        assertTrue("android.permission.WRITE_EXTERNAL_STORAGE" in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertTrue(activity.view(R.id.loginContainer).isShown)
        assertFalse(activity.view(R.id.displayContainer).isShown)
        assertTrue(activity.view(R.id.etAccount).isFocused)
    }

    @Test
    fun startWithSavedLoginShowsCacheThenLoadsData() {
        writeCache()
        reply(DISPLAY, display(pages = 1))
        val activity = launchLoggedIn()
        assertTrue(activity.view(R.id.displayContainer).isShown)
        assertTrue(activity.view(R.id.cacheImageView).isShown)
        // After the heartbeat has gone out, 500 ms of looper time lets delayed work from the start
        // run before the test waits for the grid.
        waitFor { requests.any { it.path == HEARTBEAT } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The default 2 by 2 template gives four cells, so four grid children show that the live
        // data was drawn.
        assertTrue(waitFor { activity.grid.childCount == 4 })
        // The load carries tv_id and token from the saved prefs as query parameters.
        assertEquals("/tv-api/get-display-data.php?tv_id=7&token=tok", requests.first { it.path!!.startsWith(DISPLAY) }.path)
        assertFalse(activity.view(R.id.cacheImageView).isShown)
    }

    @Test
    fun startWithoutNetworkShowsOfflineBadgeAndCache() {
        writeCache()
        // Removes the INTERNET capability before launch, so the activity starts believing it is
        // offline.
        setInternet(false)
        val activity = launchLoggedIn()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(activity.isOfflineMode)
        assertTrue(activity.view(R.id.offlineBadge).isShown)
        assertTrue(activity.view(R.id.cacheImageView).isShown)
    }

    // ---- log in ----

    @Test
    fun loginSavesTokenAndDrawsDisplayFromReply() {
        // The login reply carries the same display body as a load, so the grid is drawn from it
        // without any further request.
        reply(LOGIN, display(pages = 2))
        val activity = launch()
        login(activity, "demo", "secret")
        assertTrue(waitFor { activity.grid.childCount == 4 })
        val request = requests.first { it.path == LOGIN }
        // The login is sent as a form-encoded body.
        assertEquals("account=demo&password=secret", request.body.readUtf8())
        // Token and id come from data.tv of the reply, which display() fills with "tok" and 7.
        assertEquals("tok", prefs.getString("tv_token", null))
        assertEquals(7, prefs.getInt("tv_id", 0))
        assertTrue(activity.view(R.id.displayContainer).isShown)
        assertEquals("登 录", activity.text(R.id.btnLogin))
        // Two pages give two indicator dots.
        assertEquals(2, activity.dots.childCount)
        assertTrue(waitFor { requests.any { it.path == HEARTBEAT } })
    }

    @Test
    fun loginAsksForBothFieldsAndShowsRefusals() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.etAccount).setText("demo")
        // Only the account is filled; the IME done action on the password field tries to log in,
        // and the empty password is refused with no request sent.
        activity.findViewById<EditText>(R.id.etPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("请输入账号和密码", activity.text(R.id.tvLoginError))
        assertTrue(requests.isEmpty())

        // For a refusal the server's own msg is shown, and the login page stays.
        reply(LOGIN, """{"code":403,"msg":"密码错误"}""")
        login(activity, "demo", "wrong")
        assertTrue(waitFor { activity.text(R.id.tvLoginError) == "密码错误" })
        assertTrue(activity.view(R.id.loginContainer).isShown)

        // With the server shut down the request cannot connect, which gives the network error text
        // and a login button enabled again.
        server.shutdown()
        login(activity, "demo", "secret")
        assertTrue(waitFor { activity.text(R.id.tvLoginError) == "网络错误，请检查网络" })
        assertTrue(activity.view(R.id.btnLogin).isEnabled)
    }

    @Test
    fun remoteMovesFocusDownTheFormAndLightsTheButton() {
        // Out of touch mode, views move focus as under a remote's D-pad; in touch mode the button
        // would not take focus from requestFocus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val activity = launch()
        val button = activity.view(R.id.btnLogin)
        activity.view(R.id.etAccount).focusSearch(View.FOCUS_DOWN)!!.requestFocus()
        assertTrue(activity.view(R.id.etPassword).isFocused)
        activity.view(R.id.etPassword).focusSearch(View.FOCUS_DOWN)!!.requestFocus()
        assertTrue(button.isFocused)
        // The focused button has the lighter colour and goes back to #e94560 when focus leaves it.
        assertEquals(Color.parseColor("#ff6b81"), (button.background as ColorDrawable).color)
        button.focusSearch(View.FOCUS_UP)!!.requestFocus()
        assertEquals(Color.parseColor("#e94560"), (button.background as ColorDrawable).color)
    }

    // ---- show the menu ----

    @Test
    fun templateDrawsMergedCellsColourAndDots() {
        val activity = launch()
        // 3 by 3 with a 2 by 2 merge at the top-left corner: 9 cells less the 3 the merged cell
        // covers gives 6 children.
        show(activity, display(pages = 1, cols = 3, rows = 3, mergeCells = """[{"row":0,"col":0,"rowspan":2,"colspan":2}]"""))
        val grid = activity.grid
        assertEquals(6, grid.childCount)
        // A fixed 900 by 900 measure and layout gives the cells known sizes; the merged cell
        // should be about twice a single cell each way, with 0.1 of slack for padding and
        // rounding.
        grid.measure(MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.EXACTLY))
        grid.layout(0, 0, 900, 900)
        assertEquals(2.0, grid.getChildAt(0).width / grid.getChildAt(1).width.toDouble(), 0.1)
        assertEquals(2.0, grid.getChildAt(0).height / grid.getChildAt(1).height.toDouble(), 0.1)
        assertEquals(Color.parseColor("#112233"), (activity.view(R.id.displayContainer).background as ColorDrawable).color)
        // A single page hides the dots.
        assertEquals(View.GONE, activity.dots.visibility)

        // A bg_color that cannot be parsed falls back to black.
        show(activity, display(pages = 3, bgColor = "not-a-colour"))
        assertEquals(Color.BLACK, (activity.view(R.id.displayContainer).background as ColorDrawable).color)
        assertEquals(3, activity.dots.childCount)
        assertEquals(View.VISIBLE, activity.dots.visibility)
    }

    @Test
    fun loadRefusedWith401EndsAtLoginPage() {
        prefs.edit().putString("tv_token", "tok").putInt("tv_id", 7).commit()
        val activity = launch()
        // A 401 on a load shows its msg as a toast, clears the saved token, resets tvId to 0 and
        // returns to the login page.
        show(activity, """{"code":401,"msg":"令牌无效"}""")
        assertEquals("令牌无效", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.view(R.id.loginContainer).isShown)
        assertNull(prefs.getString("tv_token", null))
        assertEquals(0, activity.tvId)
    }

    @Test
    fun failedLoadsAndTimeoutGoOffline() {
        val activity = launch()
        // One failed load (HTTP 500 with no body) leaves the activity online; a second failed load
        // in a row, here a JSON code 500, switches it offline.
        show(activity, MockResponse().setResponseCode(500))
        assertFalse(activity.isOfflineMode)
        show(activity, """{"code":500,"msg":"服务器错误"}""")
        assertTrue(activity.isOfflineMode)
        assertTrue(activity.view(R.id.offlineBadge).isShown)

        val slow = launch()
        // NO_RESPONSE means the server never answers. The assertion follows idleFor with no
        // waitFor, so 10 s of looper time alone must end the load as offline.
        reply(DISPLAY, MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        slow.loadDisplayData()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(slow.isOfflineMode)
    }

    // ---- page play ----

    @Test
    fun pagePlayWrapsAndMovesTheActiveDot() {
        val activity = launch()
        // With interval 3 and 2 pages the active dot moves every 3 s of looper time and wraps: 0,
        // then 1, then 0.
        show(activity, display(pages = 2, interval = 3))
        assertEquals(0, activity.activeDot())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, activity.activeDot())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(0, activity.activeDot())
    }

    // ---- heartbeat ----

    @Test
    fun heartbeatPostsTokenAndReloadsOnNeedRefresh() {
        // need_refresh 1 makes the activity load the display data, which draws the four-cell grid.
        reply(HEARTBEAT, """{"code":200,"msg":"ok","data":{"need_refresh":1}}""")
        reply(DISPLAY, display(pages = 1))
        val activity = launchLoggedIn()
        assertTrue(waitFor { activity.grid.childCount == 4 })
        val heartbeat = requests.first { it.path == HEARTBEAT }
        assertEquals("POST", heartbeat.method)
        // The heartbeat is a form POST of the saved token and tv id.
        assertEquals("token=tok&tv_id=7", heartbeat.body.readUtf8())
    }

    @Test
    fun heartbeatKickOrExpiryEndsAtLoginPage() {
        // need_refresh 2 stands for a login on another device and a 401 for an expired login; both
        // clear the token and return to login with their own toast.
        for ((answer, toast) in listOf(
            """{"code":200,"msg":"ok","data":{"need_refresh":2}}""" to "该账号已在其他设备登录",
            """{"code":401,"msg":"无效"}""" to "登录已失效，请重新登录"
        )) {
            reply(HEARTBEAT, answer)
            // Each round relaunches; launchLoggedIn saves the token again after the previous round
            // cleared it.
            val activity = launchLoggedIn()
            assertTrue(waitFor { activity.view(R.id.loginContainer).isShown })
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertNull(prefs.getString("tv_token", null))
        }
    }

    @Test
    fun heartbeatFailuresGoOfflineThenRetryTheLoad() {
        // Every heartbeat fails, because the connection drops after the request is read.
        reply(HEARTBEAT, MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        val activity = launch()
        // tvId and tvToken are set directly and the heartbeat is started by hand, with no saved
        // login and no load.
        activity.tvId = 7
        activity.tvToken = "tok"
        activity.startHeartbeat()
        // One failed beat counts but keeps the activity online; the next beat, after 5 s of looper
        // time, fails too and turns it offline.
        assertTrue(waitFor { activity.heartbeatFailCount == 1 })
        assertFalse(activity.isOfflineMode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(waitFor { activity.isOfflineMode })
        // While offline, a load is retried after another 5 s; once DISPLAY answers, offline mode
        // ends and the grid is drawn.
        reply(DISPLAY, display(pages = 1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(waitFor { !activity.isOfflineMode && activity.grid.childCount == 4 })
    }

    // ---- offline and back, offline cache ----

    @Test
    fun networkLossShowsOfflineAndItsReturnReloads() {
        reply(DISPLAY, display(pages = 1))
        val activity = launch()
        show(activity, display(pages = 1))
        // single() requires that the activity registered exactly one network callback.
        val callback = shadowOf(connectivity).networkCallbacks.single()
        callback.onLost(connectivity.activeNetwork!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.view(R.id.offlineBadge).isShown)
        // Loads are counted before the network returns, so only a reload started by onAvailable
        // can raise the count.
        val loads = requests.count { it.path!!.startsWith(DISPLAY) }
        callback.onAvailable(connectivity.activeNetwork!!)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(waitFor { requests.count { it.path!!.startsWith(DISPLAY) } > loads && !activity.view(R.id.offlineBadge).isShown })
    }

    @Test
    fun displayIsCachedThirtySecondsAfterLoading() {
        reply(DISPLAY, display(pages = 1))
        val activity = launchLoggedIn()
        // The cache is not written up to 29 s of looper time after the load and is there one
        // second later, so it is written 30 s after loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(waitFor { activity.isDataLoaded })
        val cache = File(activity.cacheDir, "display_cache.png")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertFalse(cache.exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(cache.exists())
    }

    // ---- stay on screen ----

    @Test
    fun backIsSwallowedAndDestroyStopsEverything() {
        reply(DISPLAY, display(pages = 2, interval = 1))
        val activity = launchLoggedIn()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(waitFor { activity.isDataLoaded })
        // onKeyDown returns true for back and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertFalse(activity.isFinishing)
        // After destroy: no network callback is left, and for 31 s of looper time the page play
        // (interval 1) stays on dot 0, no request is made and no cache is written.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        val calls = requests.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertEquals(0, activity.activeDot())
        assertEquals(calls, requests.size)
        assertFalse(File(activity.cacheDir, "display_cache.png").exists())
    }

    // ---- helpers ----

    private fun reply(path: String, body: String) = reply(path, MockResponse().setBody(body))

    private fun reply(path: String, response: MockResponse) {
        replies[path] = response
    }

    /**
     * With on false the active network gets capabilities with no INTERNET capability.
     */
    private fun setInternet(on: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * setup() runs create, start, resume and visible, and the new controller replaces any earlier
     * one.
     */
    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    private fun launchLoggedIn(): MainActivity {
        // The saved token "tok" and id 7 match the tv that display() puts in its replies.
        prefs.edit().putString("tv_token", "tok").putInt("tv_id", 7).commit()
        return launch()
    }

    private fun login(activity: MainActivity, account: String, password: String) {
        activity.findViewById<EditText>(R.id.etAccount).setText(account)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.view(R.id.btnLogin).performClick()
    }

    // Loads the display data with the given reply, as a refresh does, and waits for its answer
    private fun show(activity: MainActivity, body: String) = show(activity, MockResponse().setBody(body))

    /**
     * The count is taken before loading, so only a log line written after this load started ends
     * the wait; waitFor's result is ignored and a load that never ends returns after 5 s.
     */
    private fun show(activity: MainActivity, response: MockResponse) {
        reply(DISPLAY, response)
        val answered = loadsAnswered()
        activity.loadDisplayData()
        waitFor { loadsAnswered() > answered }
    }

    // The app's own log lines that close a load on the main thread
    private fun loadsAnswered() = ShadowLog.getLogsForTag("TVDisplay").count {
        // Counting both the loaded line and the fail-count line lets show return after a success
        // or a failure.
        it.msg.startsWith("[刷新] 数据加载") || it.msg.startsWith("[刷新] 失败计数")
    }

    /**
     * Writes an 8 by 8 PNG at the path the activity caches to, so a launch finds a cached
     * screenshot to show.
     */
    private fun writeCache() {
        File(context.cacheDir, "display_cache.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    /**
     * Checks every 10 ms of real time for up to 5 s. idle() runs only tasks already due and leaves
     * the looper clock where it is, so delayed tasks never fire here. Returns the condition's last
     * value, false on timeout.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return condition()
    }

    /**
     * Builds a code 200 display reply with cols times rows identical items per page and pages
     * copies of that page. mergeCells is passed through Gson's toJson, so "[]" goes in as the
     * string literal "\"[]\"", because merge_cells arrives as a JSON string, not an array.
     */
    private fun display(pages: Int, cols: Int = 2, rows: Int = 2, mergeCells: String = "[]", bgColor: String = "#112233", interval: Int = 5): String {
        val item = """{"id":1,"dish_name":"菜","dish_price":"9.00","unit":"份","image_url":""}"""
        val page = List(cols * rows) { item }.joinToString(",", "[", "]")
        return """{"code":200,"msg":"ok","data":{"tv":{"id":7,"name":"TV","token":"tok"},
            "template":{"name":"t","cols":$cols,"rows":$rows,"switch_interval":$interval,"show_price":1,"show_name":1,
            "bg_color":"$bgColor","padding":2,"border_radius":0,"merge_cells":${Gson().toJson(mergeCells)}},
            "pages":${List(pages) { page }.joinToString(",", "[", "]")},"total_pages":$pages}}"""
    }

    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val MainActivity.grid: GridLayout get() = findViewById(R.id.gridContainer)
    private val MainActivity.dots: LinearLayout get() = findViewById(R.id.pageIndicator)

    private fun MainActivity.activeDot(): Int {
        val active = ContextCompat.getDrawable(this, R.drawable.dot_active)!!.constantState
        // single() throws unless exactly one dot has the active background; backgrounds are
        // compared by constantState because each getDrawable returns a new Drawable with a shared
        // constant state.
        return (0 until dots.childCount).single { dots.getChildAt(it).background.constantState == active }
    }

    private companion object {
        /**
         * Login and display data are under /tv-api/, while the heartbeat path is at the server
         * root.
         */
        const val LOGIN = "/tv-api/tv-login.php"
        const val DISPLAY = "/tv-api/get-display-data.php"
        const val HEARTBEAT = "/tv-heartbeat.php"
    }
}
