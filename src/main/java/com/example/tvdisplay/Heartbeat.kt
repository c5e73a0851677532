/*
 * Sends one heartbeat to the server and acts on the reply: it logs the screen out on 401, reloads
 * data or shows the account-in-use screen depending on need_refresh, and counts consecutive
 * failures until offline mode is shown. UI calls always run on the main thread.
 */
package com.example.tvdisplay

import android.util.Log
import com.example.tvdisplay.MainActivity.Companion.MAX_HEARTBEAT_FAILURES
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

suspend fun MainActivity.sendHeartbeat() {
    try {
        val formBuilder = FormBody.Builder()
        if (tvToken.isNotEmpty()) formBuilder.add("token", tvToken)
        if (tvId > 0) formBuilder.add("tv_id", tvId.toString())

        val request = Request.Builder()
            .url("${serverUrl}tv-heartbeat.php")
            .post(formBuilder.build())
            .build()

        Log.d("TVDisplay", "[心跳] 发送请求，tv_id=$tvId")
        // execute blocks the calling thread, so callers must run this suspend function on a
        // background dispatcher.
        val response = okHttpClient.newCall(request).execute()
        val body = response.body?.string()
        Log.d("TVDisplay", "[心跳] 响应: $body")

        // Any response resets the count, so a 500 with a non-JSON body goes 0 then 1 when parsing
        // throws below.
        runOnUiThread { heartbeatFailCount = 0 }

        if (response.code == 401 || body?.contains("\"code\":401") == true) {
            Log.w("TVDisplay", "[心跳] 401，登录已失效")
            withContext(Dispatchers.Main) {
                showLoginExpired()
            }
            return
        }

        val json = JsonParser.parseString(body).asJsonObject
        // A missing data object yields 0, but data without need_refresh throws and counts as a
        // failure.
        val needRefresh = json.getAsJsonObject("data")?.let { it.get("need_refresh").asInt } ?: 0

        Log.d("TVDisplay", "[心跳] need_refresh = $needRefresh")

        when (needRefresh) {
            1 -> {
                Log.d("TVDisplay", "[心跳] need_refresh=1，触发数据刷新")
                withContext(Dispatchers.Main) {
                    reloadDisplayData()
                }
            }
            2 -> {
                Log.w("TVDisplay", "[心跳] need_refresh=2，账号被踢下线")
                withContext(Dispatchers.Main) {
                    showAccountInUse()
                }
            }
            else -> {
                Log.d("TVDisplay", "[心跳] 无需刷新")
            }
        }
    } catch (e: Exception) {
        Log.w("TVDisplay", "[心跳] 连接失败: ${e.message}")
        // The counter is only touched on the UI thread, keeping resets and increments in order.
        runOnUiThread {
            heartbeatFailCount++
            Log.d("TVDisplay", "[心跳] 失败计数: $heartbeatFailCount / $MAX_HEARTBEAT_FAILURES")
            if (heartbeatFailCount >= MAX_HEARTBEAT_FAILURES) {
                Log.w("TVDisplay", "[心跳] 连续失败达到阈值，进入离线模式")
                showOfflineMode()
            }
        }
    }
}
