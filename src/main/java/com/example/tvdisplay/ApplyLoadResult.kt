/*
 * Applies a display-data response on the UI. A success resets offline state and restarts display,
 * playback, heartbeat and caching. A 401 forces a fresh login, and any other failure goes to
 * handleLoadFailure.
 */
package com.example.tvdisplay

import android.util.Log
import android.view.View
import android.widget.Toast

internal fun MainActivity.applyLoadResult(apiResponse: MainActivity.ApiResponse?) {
    // A 200 with null data still counts as a failure and takes the else branch.
    if (apiResponse?.code == 200 && apiResponse.data != null) {
        Log.d("TVDisplay", "[刷新] 数据加载成功")
        heartbeatFailCount = 0
        isOfflineMode = false
        isDataLoaded = true
        isFirstLoad = false
        offlineBadge.visibility = View.GONE
        hideCachedImage()
        updateDisplay(apiResponse.data)
        startAutoPlay()
        startHeartbeat()
        captureAndCache()
    } else {
        Log.e("TVDisplay", "[刷新] 数据加载失败 code=${apiResponse?.code}, msg=${apiResponse?.msg}")
        // Only 401 drops the stored login; other codes or a null response keep the session.
        if (apiResponse?.code == 401) {
            Toast.makeText(this, apiResponse.msg ?: "登录已失效", Toast.LENGTH_LONG).show()
            clearLoginData()
            showLoginPage()
        } else {
            handleLoadFailure()
        }
    }
}
