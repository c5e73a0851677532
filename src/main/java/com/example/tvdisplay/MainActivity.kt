/*
 * Runs an unattended TV menu display. On first use it shows a login form, and later runs start
 * from the token and TV id saved in tv_prefs. It fetches the display data from the server and lays
 * the menu images out on a template grid, where cells can be merged. When a template has several
 * pages it cycles through them on a timer. A main-thread Handler drives every timer (heartbeat,
 * page switching, load timeout, screenshot, network recovery), while requests run on IO coroutines
 * and post results back to the main thread. The network callback, the heartbeat, the load timeout
 * and load failures all share isOfflineMode and heartbeatFailCount. Offline, it shows a PNG
 * screenshot of the last online screen, kept in cacheDir.
 */
package com.example.tvdisplay

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class MainActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TVDisplay"
        /**
         * If a load gets no response within this many milliseconds, timeoutRunnable forces offline
         * mode.
         */
        private const val LOAD_TIMEOUT = 10000L
        private const val BASE_URL = "http://203.0.113.10/"
        /**
         * Built on BASE_URL so that loadDisplayData can swap that prefix for serverUrl at request
         * time.
         */
        private const val API_URL = "${BASE_URL}tv-api/get-display-data.php"

        private const val CACHE_FILE_NAME = "display_cache.png"
        private const val HEARTBEAT_INTERVAL = 5000L
        /**
         * handleLoadFailure enters offline mode once the count reaches this value, and onLost and
         * the load timeout set the count straight to it.
         */
        internal const val MAX_HEARTBEAT_FAILURES = 2
    }

    /**
     * Guards captureFullScreen against reentry, and every exit path of that method resets it to
     * false.
     */
    private var isScreenshotting = false

    // Captures the current display into the offline cache image
    private val screenshotRunnable = Runnable {
        // Only online frames are captured, so the cache file keeps the last display drawn while
        // online.
        if (!isOfflineMode) {
            val bitmap = captureFullScreen()
            if (bitmap != null) {
                saveCacheBitmap(bitmap)
            }
        } else {
            Log.d(TAG, "[截屏] 离线模式，跳过截屏")
        }
    }

    /**
     * Delay used by captureAndCache, which restarts it on every call, so the capture runs 30 s
     * after the last call.
     */
    private val screenshotDelay = 30000L

    private lateinit var loginContainer: LinearLayout
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    internal lateinit var btnLogin: TextView
    internal lateinit var tvLoginError: TextView

    private lateinit var displayContainer: LinearLayout
    private lateinit var gridContainer: GridLayout
    private lateinit var pageIndicator: LinearLayout
    internal lateinit var offlineBadge: TextView
    private lateinit var loadingView: ProgressBar
    private lateinit var cacheImageView: ImageView

    /**
     * Created on first use and shared by every request from this activity.
     */
    internal val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }
    internal val gson = Gson()
    /**
     * Bound to the main looper, so every posted runnable here, including the network recovery and
     * load timeout, runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    internal val prefs by lazy { getSharedPreferences("tv_prefs", MODE_PRIVATE) }

    // The menu server's address, read at each request: tv_prefs "server_url", BASE_URL by default
    internal val serverUrl: String get() = prefs.getString("server_url", BASE_URL) ?: BASE_URL

    /**
     * An empty token and an id of 0 mean no session, and onCreate needs both a non-empty token and
     * an id above 0 to skip the login page.
     */
    var tvToken = ""
    var tvId = 0
    /**
     * Set by showOfflineMode and by the startup network check; clearLoginData resets it to false.
     */
    var isOfflineMode = false
    /**
     * True while a recovery reload is pending, so repeated onAvailable calls within the 2 s wait
     * schedule only one loadDisplayData.
     */
    private var isNetworkRecovering = false

    /**
     * Outer list is pages, inner list is the items for that page in cell order, as returned by the
     * server.
     */
    private var pages: List<List<MenuItem>> = emptyList()
    private var currentPage = 0
    private var totalPages = 0
    /**
     * Milliseconds between automatic page switches, from the template's switch_interval in
     * seconds.
     */
    private var switchInterval = 5000L
    private var autoPlayRunnable: Runnable? = null

    var isFirstLoad = true
    var isDataLoaded = false
    private var templateCols = 3
    private var templateRows = 3
    private var templateBgColor = "#000000"
    private var templatePadding = 0

    /**
     * Kept as raw JSON and parsed again by showPage for every page shown.
     */
    private var currentMergeCellsJson: String? = null

    /**
     * Consecutive load failures; onAvailable resets it to 0, and handleLoadFailure compares it to
     * MAX_HEARTBEAT_FAILURES.
     */
    var heartbeatFailCount = 0

    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var heartbeatRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full screen with the screen kept on, since the device shows the menu with no one
        // interacting.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_main)

        initViews()
        registerNetworkCallback()

        // Permission is requested without waiting for the result; the cache file itself lives in
        // cacheDir.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }

        val savedToken = prefs.getString("tv_token", "") ?: ""
        val savedId = prefs.getInt("tv_id", 0)

        // A saved session goes straight to the display page and skips login.
        if (savedToken.isNotEmpty() && savedId > 0) {
            tvToken = savedToken
            tvId = savedId
            showDisplayPage()

            // The cached screenshot is shown at once so the screen is not blank while the first
            // load runs.
            val cacheLoaded = showCachedImage()

            startHeartbeat()

            // The first network check waits 500 ms, and it decides between a live load and offline
            // mode.
            handler.postDelayed({
                if (isNetworkAvailable()) {
                    Log.d(TAG, "[启动] 网络可用，尝试加载数据")
                    loadDisplayData()
                } else {
                    Log.w(TAG, "[启动] 网络不可用，进入离线模式")
                    isOfflineMode = true
                    offlineBadge.visibility = View.VISIBLE
                    // The cache is retried here only when the attempt at startup found nothing.
                    if (!cacheLoaded) {
                        showCachedImage()
                    }
                    Log.d(TAG, "[启动] 离线模式已激活")
                }
            }, 500)
        } else {
            showLoginPage()
        }
    }

    private fun initViews() {
        loginContainer = findViewById(R.id.loginContainer)
        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        tvLoginError = findViewById(R.id.tvLoginError)

        displayContainer = findViewById(R.id.displayContainer)
        gridContainer = findViewById(R.id.gridContainer)
        pageIndicator = findViewById(R.id.pageIndicator)
        offlineBadge = findViewById(R.id.offlineBadge)
        loadingView = findViewById(R.id.loadingView)
        cacheImageView = findViewById(R.id.cacheImageView)

        btnLogin.setOnClickListener { doLogin() }
        // Pressing Done on the password field logs in the same way as the button.
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin()
                true
            } else {
                false
            }
        }

        // An explicit focus chain lets a remote's D-pad move between account, password and button.
        etAccount.nextFocusDownId = R.id.etPassword
        etPassword.nextFocusDownId = R.id.btnLogin
        etPassword.nextFocusUpId = R.id.etAccount
        btnLogin.nextFocusUpId = R.id.etPassword
        // The button's colour changes with focus, because remote navigation has no pointer to show
        // which control is active.
        btnLogin.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                btnLogin.setBackgroundColor(Color.parseColor("#ff6b81"))
            } else {
                btnLogin.setBackgroundColor(Color.parseColor("#e94560"))
            }
        }
    }

    private fun registerNetworkCallback() {
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

            // The callback fires for any Wi-Fi, cellular or Ethernet network that offers internet.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .build()

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Log.d(TAG, "[网络监听] 网络已恢复")
                    runOnUiThread {
                        // A restored network clears earlier failures, so a later failure does not
                        // go offline at once.
                        heartbeatFailCount = 0

                        // Wait for the network to settle before reloading, once per recovery
                        if (!isNetworkRecovering) {
                            isNetworkRecovering = true

                            // Waits 2000 ms for the network to settle, and clears the flag before
                            // loading so that a later recovery can schedule its own reload.
                            handler.postDelayed({
                                isNetworkRecovering = false

                                Log.d(TAG, "[网络监听] 准备加载数据, isOfflineMode=$isOfflineMode")

                                loadDisplayData()
                            }, 2000)
                        }
                    }
                }

                override fun onLost(network: Network) {
                    Log.w(TAG, "[网络监听] 网络已断开")
                    runOnUiThread {
                        // Losing the network jumps the count to the threshold, so the display goes
                        // offline immediately instead of after two failures.
                        heartbeatFailCount = MAX_HEARTBEAT_FAILURES
                        showOfflineMode()
                    }
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    Log.d(TAG, "[网络监听] 网络能力变化, hasInternet=$hasInternet")
                }
            }

            cm.registerNetworkCallback(request, networkCallback!!)
            Log.d(TAG, "[网络监听] 注册成功")
        } catch (e: Exception) {
            Log.e(TAG, "[网络监听] 注册失败", e)
        }
    }

    private fun unregisterNetworkCallback() {
        try {
            networkCallback?.let {
                val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.unregisterNetworkCallback(it)
                Log.d(TAG, "[网络监听] 注销成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[网络监听] 注销失败", e)
        }
        // Cleared after unregistering, so a second call does nothing.
        networkCallback = null
    }

    /**
     * The login page hides the display, cache image, spinner and offline badge, then focuses the
     * account field for remote input.
     */
    fun showLoginPage() {
        loginContainer.visibility = View.VISIBLE
        displayContainer.visibility = View.GONE
        cacheImageView.visibility = View.GONE
        loadingView.visibility = View.GONE
        offlineBadge.visibility = View.GONE
        etAccount.requestFocus()
    }

    /**
     * Leaves the cache image and offline badge as they are; showCachedImage, hideCachedImage and
     * showOfflineMode manage those.
     */
    fun showDisplayPage() {
        loginContainer.visibility = View.GONE
        displayContainer.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
    }

    private fun captureFullScreen(): Bitmap? {
        if (isScreenshotting) {
            Log.d(TAG, "[截屏] 正在截屏中，跳过")
            return null
        }

        isScreenshotting = true

        return try {
            val width = displayContainer.width
            val height = displayContainer.height

            // Before layout the container has zero size, and a bitmap cannot be created with a
            // zero dimension, so the method returns null.
            if (width == 0 || height == 0) {
                Log.e(TAG, "[截屏] 视图尺寸为0")
                isScreenshotting = false
                return null
            }

            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            // Black is painted first so transparent parts of the views come out black in the saved
            // PNG, not clear.
            canvas.drawColor(Color.BLACK)
            displayContainer.draw(canvas)

            Log.d(TAG, "[截屏] 截图成功，尺寸: ${bitmap.width}x${bitmap.height}")
            isScreenshotting = false
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "[截屏] 失败", e)
            isScreenshotting = false
            null
        }
    }

    private fun showCachedImage(): Boolean {
        val cacheFile = File(cacheDir, CACHE_FILE_NAME)
        // Returns true only when the file exists and decodes, and either way exactly one of the
        // cache image and the grid is left visible.
        if (cacheFile.exists()) {
            try {
                val bitmap = BitmapFactory.decodeFile(cacheFile.absolutePath)
                if (bitmap != null) {
                    cacheImageView.visibility = View.VISIBLE
                    cacheImageView.setImageBitmap(bitmap)
                    gridContainer.visibility = View.GONE
                    Log.d(TAG, "[缓存] 显示缓存截图，尺寸: ${bitmap.width}x${bitmap.height}")
                    return true
                }
            } catch (e: Exception) {
                Log.e(TAG, "[缓存] 加载缓存失败", e)
            }
        } else {
            Log.d(TAG, "[缓存] 缓存文件不存在")
        }
        cacheImageView.visibility = View.GONE
        gridContainer.visibility = View.VISIBLE
        return false
    }

    fun hideCachedImage() {
        cacheImageView.visibility = View.GONE
        gridContainer.visibility = View.VISIBLE
    }

    private fun saveCacheBitmap(bitmap: Bitmap) {
        try {
            val cacheFile = File(cacheDir, CACHE_FILE_NAME)
            // Any earlier screenshot is removed before the new one is written under the same name.
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            FileOutputStream(cacheFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
            Log.d(TAG, "[缓存] 截图保存成功，尺寸: ${bitmap.width}x${bitmap.height}")
        } catch (e: Exception) {
            Log.e(TAG, "[缓存] 保存截图失败", e)
        }
    }

    /**
     * Debounced: calls at 0 s and 10 s give a single capture at 40 s, because each call cancels
     * the pending one.
     */
    fun captureAndCache() {
        handler.removeCallbacks(screenshotRunnable)
        handler.postDelayed(screenshotRunnable, screenshotDelay)
    }

    private fun doLogin() {
        val account = etAccount.text.toString().trim()
        val password = etPassword.text.toString().trim()

        // Both trimmed fields must be non-empty before any request is made.
        if (account.isEmpty() || password.isEmpty()) {
            tvLoginError.text = "请输入账号和密码"
            tvLoginError.visibility = View.VISIBLE
            return
        }

        tvLoginError.visibility = View.GONE
        // The button is disabled and relabelled while doLoginRequest runs on an IO coroutine.
        btnLogin.isEnabled = false
        btnLogin.text = "登录中..."

        CoroutineScope(Dispatchers.IO).launch {
            doLoginRequest(account, password)
        }
    }

    fun loadDisplayData() {
        if (isOfflineMode) {
            Log.d(TAG, "[刷新] 当前离线模式，尝试恢复")
        }

        // Without a network no timeout is scheduled; the display goes offline at once.
        if (!isNetworkAvailable()) {
            Log.w(TAG, "[刷新] 网络不可用，进入离线模式")
            showOfflineMode()
            return
        }

        Log.d(TAG, "[刷新] 开始加载数据，tv_id=$tvId")

        // Posted for 10 s and removed once a response or an exception arrives; it does nothing if
        // offline mode is already active.
        val timeoutRunnable = Runnable {
            if (!isOfflineMode) {
                Log.w(TAG, "[刷新] 加载超时，进入离线模式")
                runOnUiThread {
                    heartbeatFailCount = MAX_HEARTBEAT_FAILURES
                    showOfflineMode()
                }
            }
        }
        handler.postDelayed(timeoutRunnable, LOAD_TIMEOUT)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val sb = StringBuilder(API_URL.replace(BASE_URL, serverUrl))
                sb.append("?tv_id=$tvId")
                // The token is added as a query parameter only when one is held.
                if (tvToken.isNotEmpty()) {
                    sb.append("&token=$tvToken")
                }
                val fullUrl = sb.toString()

                Log.d(TAG, "[刷新] 请求URL: $API_URL?tv_id=$tvId")

                val request = Request.Builder()
                    .url(fullUrl)
                    .build()

                Log.d(TAG, "[刷新] 开始发起网络请求...")
                // execute blocks, which is why the request runs on the IO dispatcher.
                val response = okHttpClient.newCall(request).execute()
                val responseBody = response.body?.string()
                Log.d(TAG, "[刷新] 收到响应，code=${response.code}")

                // A response arrived, so the timeout is cancelled before success or failure is
                // decided.
                handler.removeCallbacks(timeoutRunnable)

                // Only HTTP 200 bodies are parsed, and every other status counts as one failure.
                if (response.code == 200) {
                    val apiResponse = gson.fromJson(responseBody, ApiResponse::class.java)
                    withContext(Dispatchers.Main) {
                        applyLoadResult(apiResponse)
                    }
                } else {
                    Log.e(TAG, "[刷新] HTTP错误: ${response.code}")
                    withContext(Dispatchers.Main) {
                        handleLoadFailure()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[刷新] 异常: ${e.javaClass.simpleName} - ${e.message}", e)
                handler.removeCallbacks(timeoutRunnable)
                withContext(Dispatchers.Main) {
                    handleLoadFailure()
                }
            }
        }
    }

    /**
     * With a threshold of 2, the first failure only raises the count from 0 to 1, and the second
     * reaches 2 and switches to offline mode.
     */
    fun handleLoadFailure() {
        heartbeatFailCount++
        Log.d(TAG, "[刷新] 失败计数: $heartbeatFailCount / $MAX_HEARTBEAT_FAILURES")
        if (heartbeatFailCount >= MAX_HEARTBEAT_FAILURES) {
            Log.w(TAG, "[刷新] 连续失败达到阈值，进入离线模式")
            showOfflineMode()
        }
    }

    /**
     * Clears the in-memory and saved session and stops page switching and the heartbeat; it
     * changes no visible page.
     */
    fun clearLoginData() {
        tvToken = ""
        tvId = 0
        isOfflineMode = false
        isDataLoaded = false
        prefs.edit().remove("tv_token").remove("tv_id").apply()
        stopAutoPlay()
        stopHeartbeat()
    }

    internal fun updateDisplay(data: DisplayData) {
        Log.d(TAG, "[UI更新] 开始更新界面")

        val template = data.template
        templateCols = template.cols
        templateRows = template.rows
        // Seconds to milliseconds, so a switch_interval of 8 gives 8000.
        switchInterval = template.switchInterval * 1000L
        templateBgColor = template.bgColor
        templatePadding = template.padding
        totalPages = data.totalPages
        pages = data.pages
        currentMergeCellsJson = template.mergeCells

        // An unparseable bg_color makes parseColor throw, and the background falls back to black.
        try {
            displayContainer.setBackgroundColor(Color.parseColor(templateBgColor))
        } catch (e: Exception) {
            displayContainer.setBackgroundColor(Color.BLACK)
        }

        gridContainer.removeAllViews()

        gridContainer.columnCount = 1
        gridContainer.rowCount = 1
        gridContainer.columnCount = templateCols
        gridContainer.rowCount = templateRows

        // Page 0 is drawn only after the grid has its new column and row counts.
        showPage(0)

        pageIndicator.removeAllViews()
        // Page dots appear only for two or more pages, with the first dot active.
        if (totalPages > 1) {
            for (i in 0 until totalPages) {
                val dot = View(this)
                val size = resources.getDimensionPixelSize(R.dimen.dot_size)
                val params = LinearLayout.LayoutParams(size, size)
                val margin = resources.getDimensionPixelSize(R.dimen.dot_margin)
                params.setMargins(margin, 0, margin, 0)
                dot.layoutParams = params
                dot.setBackgroundResource(
                    if (i == 0) R.drawable.dot_active else R.drawable.dot_inactive
                )
                pageIndicator.addView(dot)
            }
            pageIndicator.visibility = View.VISIBLE
        } else {
            pageIndicator.visibility = View.GONE
        }
    }

    /**
     * Null, empty or "[]" input gives no merges, and malformed JSON is logged and also gives an
     * empty list.
     */
    private fun parseMergeCells(json: String?): List<MergeCell> {
        if (json.isNullOrEmpty() || json == "[]") {
            return emptyList()
        }
        return try {
            val type: Type = object : TypeToken<List<MergeCell>>() {}.type
            gson.fromJson<List<MergeCell>>(json, type)!!
        } catch (e: Exception) {
            Log.e(TAG, "[合并] 解析失败", e)
            emptyList()
        }
    }

    private fun showPage(pageIndex: Int) {
        // An empty page list or an out-of-range index leaves the current grid untouched.
        if (pages.isEmpty() || pageIndex >= pages.size) return

        gridContainer.removeAllViews()
        val pageItems = pages[pageIndex]

        val mergeCells = parseMergeCells(currentMergeCellsJson)
        Log.d(TAG, "[合并] mergeCells=$mergeCells")

        // Cells hidden under a merged cell, except its top-left origin
        val coveredCells = mutableSetOf<Int>()
        // Cells are keyed as row * templateCols + col; with 3 columns, a merge at (0,0) spanning
        // 2x2 covers keys 1, 3 and 4, and key 0 stays as the origin.
        for (mc in mergeCells) {
            for (r in mc.row until (mc.row + mc.rowspan)) {
                for (c in mc.col until (mc.col + mc.colspan)) {
                    if (r != mc.row || c != mc.col) {
                        coveredCells.add(r * templateCols + c)
                    }
                }
            }
        }
        Log.d(TAG, "[合并] 被覆盖的格子: $coveredCells")

        // The uncovered positions are collected row by row, and items are assigned in this order.
        // In the 3x3 example above that gives 6 cells: (0,0),(0,2),(1,2),(2,0),(2,1),(2,2).
        val displayCells = mutableListOf<Pair<Int, Int>>()
        for (r in 0 until templateRows) {
            for (c in 0 until templateCols) {
                if (!coveredCells.contains(r * templateCols + c)) {
                    displayCells.add(Pair(r, c))
                }
            }
        }

        Log.d(TAG, "[合并] 实际显示格子数量: ${displayCells.size}, 图片数量: ${pageItems.size}")

        for (idx in displayCells.indices) {
            val (row, col) = displayCells[idx]

            val mergeInfo = mergeCells.firstOrNull { it.row == row && it.col == col }
            // Items beyond the number of cells are not shown, and cells beyond the number of items
            // get a placeholder.
            val item = if (idx < pageItems.size) pageItems[idx] else null

            Log.d(TAG, "[合并] 位置 $idx: row=$row, col=$col, isMerge=${mergeInfo != null}")

            val cellView = createCellView(item)
            val params = GridLayout.LayoutParams().apply {
                // A size of 0 with weight 1 makes every row and column share the grid equally, so
                // a merged cell spans the combined space of its rows and columns.
                width = 0
                height = 0
                val margin = templatePadding
                setMargins(margin, margin, margin, margin)
                if (mergeInfo != null) {
                    rowSpec = GridLayout.spec(row, mergeInfo.rowspan, 1f)
                    columnSpec = GridLayout.spec(col, mergeInfo.colspan, 1f)
                    Log.d(
                        TAG,
                        "[合并] 设置合并参数 row=$row, col=$col, rowspan=${mergeInfo.rowspan}, colspan=${mergeInfo.colspan}"
                    )
                } else {
                    rowSpec = GridLayout.spec(row, 1, 1f)
                    columnSpec = GridLayout.spec(col, 1, 1f)
                }
            }

            gridContainer.addView(cellView, params)
        }

        // Only the active dot changes; currentPage is updated last so autoplay moves on from this
        // page.
        for (i in 0 until pageIndicator.childCount) {
            pageIndicator.getChildAt(i).setBackgroundResource(
                if (i == pageIndex) R.drawable.dot_active else R.drawable.dot_inactive
            )
        }
        currentPage = pageIndex
    }

    private fun createCellView(item: MenuItem?): View {
        val imageView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        }

        // A missing item or empty URL shows the placeholder, and Glide's disk cache keeps fetched
        // images for later loads.
        if (item != null && item.imageUrl.isNotEmpty()) {
            Log.d(TAG, "加载图片: ${item.imageUrl}")
            Glide.with(this)
                .load(item.imageUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(imageView)
        } else {
            imageView.setImageResource(R.drawable.placeholder)
        }

        return imageView
    }

    /**
     * Each tick shows the next page and reposts itself, so with 3 pages the order runs 0, 1, 2, 0
     * and so on.
     */
    fun startAutoPlay() {
        stopAutoPlay()

        // With one page or none there is nothing to cycle, and no runnable is posted.
        if (totalPages <= 1) return

        autoPlayRunnable = Runnable {
            val nextPage = (currentPage + 1) % totalPages
            showPage(nextPage)
            handler.postDelayed(autoPlayRunnable!!, switchInterval)
        }
        handler.postDelayed(autoPlayRunnable!!, switchInterval)
    }

    private fun stopAutoPlay() {
        autoPlayRunnable?.let { handler.removeCallbacks(it) }
        autoPlayRunnable = null
    }

    /**
     * Runs once immediately, then every HEARTBEAT_INTERVAL. Each tick does one of three things:
     * goes offline when there is no network, reloads when offline with a network, or sends a
     * heartbeat when online. Each branch reposts the tick.
     */
    fun startHeartbeat() {
        stopHeartbeat()

        Log.d(TAG, "[心跳] 启动心跳")

        heartbeatRunnable = Runnable {
            Log.d(TAG, "[心跳] 执行心跳检测, isOfflineMode=$isOfflineMode, failCount=$heartbeatFailCount")

            if (!isNetworkAvailable()) {
                Log.w(TAG, "[心跳] 网络不可用")
                runOnUiThread {
                    showOfflineMode()
                }
                handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
                return@Runnable
            }

            // While offline with a network available, every tick starts a new loadDisplayData
            // until the display leaves offline mode.
            if (isOfflineMode) {
                Log.d(TAG, "[心跳] 离线模式，检测到网络可用，尝试重新加载")
                runOnUiThread {
                    loadDisplayData()
                }
                handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
                return@Runnable
            }

            // Online, the heartbeat request runs on an IO coroutine, and the next tick is
            // scheduled without waiting for it.
            CoroutineScope(Dispatchers.IO).launch {
                sendHeartbeat()
            }

            handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL)
        }

        handler.post(heartbeatRunnable!!)
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
        Log.d(TAG, "[心跳] 停止心跳")
    }

    /**
     * Called from the network callback, the heartbeat, the load timeout and failures, and
     * repeating it only shows the badge and cache again.
     */
    fun showOfflineMode() {
        isOfflineMode = true
        offlineBadge.visibility = View.VISIBLE
        showCachedImage()
        loadingView.visibility = View.GONE
        Log.d(TAG, "[离线] 进入离线模式，显示离线标志和缓存")
    }

    /**
     * On API 23 and later it checks the active network's internet capability, on older versions it
     * uses activeNetworkInfo, and any exception counts as no network.
     */
    private fun isNetworkAvailable(): Boolean {
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = cm.activeNetwork ?: return false
                val capabilities = cm.getNetworkCapabilities(network) ?: return false
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } else {
                val networkInfo = cm.activeNetworkInfo
                networkInfo != null && networkInfo.isConnected
            }
        } catch (e: Exception) {
            false
        }
    }

    // The back key is swallowed so the display cannot be left
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true marks the key as handled, so the activity never finishes from it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the repeating timers, the network callback and any pending screenshot.
        stopAutoPlay()
        stopHeartbeat()
        unregisterNetworkCallback()
        handler.removeCallbacks(screenshotRunnable)
    }

    /**
     * Top-level response; data is nullable, so a response without it still parses.
     */
    data class ApiResponse(
        @SerializedName("code") val code: Int,
        @SerializedName("msg") val msg: String,
        @SerializedName("data") val data: DisplayData?
    )

    data class DisplayData(
        @SerializedName("tv") val tv: TvInfo,
        @SerializedName("template") val template: TemplateInfo,
        @SerializedName("pages") val pages: List<List<MenuItem>>,
        @SerializedName("total_pages") val totalPages: Int
    )

    data class TvInfo(
        @SerializedName("id") val id: Int,
        @SerializedName("name") val name: String,
        @SerializedName("token") val token: String
    )

    /**
     * merge_cells arrives as a JSON string, not a list, and parseMergeCells decodes it separately.
     */
    data class TemplateInfo(
        @SerializedName("name") val name: String,
        @SerializedName("cols") val cols: Int,
        @SerializedName("rows") val rows: Int,
        @SerializedName("switch_interval") val switchInterval: Int,
        @SerializedName("show_price") val showPrice: Int,
        @SerializedName("show_name") val showName: Int,
        @SerializedName("bg_color") val bgColor: String,
        @SerializedName("padding") val padding: Int,
        @SerializedName("border_radius") val borderRadius: Int,
        @SerializedName("merge_cells") val mergeCells: String?
    )

    /**
     * A merged block whose top-left cell is at row, col and which covers rowspan rows by colspan
     * columns.
     */
    data class MergeCell(
        @SerializedName("row") val row: Int,
        @SerializedName("col") val col: Int,
        @SerializedName("rowspan") val rowspan: Int,
        @SerializedName("colspan") val colspan: Int
    )

    data class MenuItem(
        @SerializedName("id") val id: Int,
        @SerializedName("dish_name") val dishName: String,
        @SerializedName("dish_price") val dishPrice: String,
        @SerializedName("unit") val unit: String,
        @SerializedName("image_url") val imageUrl: String
    )
}
