/*
 * Posts the account and password as a form to the tv-login endpoint and parses the reply into
 * ApiResponse. It then moves to the main thread, re-enables the login button, and either saves the
 * token and id and starts the display or shows the error.
 */
package com.example.tvdisplay

import android.util.Log
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

internal suspend fun MainActivity.doLoginRequest(account: String, password: String) {
    try {
        val formBody = FormBody.Builder()
            .add("account", account)
            .add("password", password)
            .build()

        val request = Request.Builder()
            .url("${serverUrl}tv-api/tv-login.php")
            .post(formBody)
            .build()

        // execute() blocks, so this must be called off the main thread.
        val response = okHttpClient.newCall(request).execute()
        val body = response.body?.string()
        // The response carries the device token, so only its size is logged
        Log.d("TVDisplay", "登录响应: ${body?.length ?: 0}")

        // Gson yields null for a null or empty body, and the null-safe checks below treat that as
        // a failure.
        val apiResponse = gson.fromJson(body, MainActivity.ApiResponse::class.java)

        withContext(Dispatchers.Main) {
            // The button is restored before the result is checked, so both outcomes leave it
            // usable.
            btnLogin.isEnabled = true
            btnLogin.text = "登 录"

            if (apiResponse?.code == 200 && apiResponse.data != null) {
                tvToken = apiResponse.data.tv.token
                tvId = apiResponse.data.tv.id

                // apply() saves in the background, while the fields set above serve the calls
                // below at once.
                prefs.edit()
                    .putString("tv_token", tvToken)
                    .putInt("tv_id", tvId)
                    .apply()

                // 登录成功，重置离线状态
                heartbeatFailCount = 0
                isOfflineMode = false
                isDataLoaded = true

                showDisplayPage()
                updateDisplay(apiResponse.data)
                startAutoPlay()
                startHeartbeat()
                captureAndCache()
            } else {
                tvLoginError.text = apiResponse?.msg ?: "登录失败"
                tvLoginError.visibility = View.VISIBLE
            }
        }
    } catch (e: Exception) {
        Log.e("TVDisplay", "登录异常", e)
        withContext(Dispatchers.Main) {
            btnLogin.isEnabled = true
            btnLogin.text = "登 录"
            tvLoginError.text = "网络错误，请检查网络"
            tvLoginError.visibility = View.VISIBLE
        }
    }
}
