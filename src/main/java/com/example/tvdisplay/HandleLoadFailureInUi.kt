/*
 * Routes a UI-side load failure to the shared handleLoadFailure handler.
 */
package com.example.tvdisplay

internal fun MainActivity.handleLoadFailureInUi() {
    handleLoadFailure()
}
