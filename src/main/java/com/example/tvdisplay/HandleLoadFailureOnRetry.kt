/*
 * Routes a failed retry to the same shared handleLoadFailure handler.
 */
package com.example.tvdisplay

internal fun MainActivity.handleLoadFailureOnRetry() {
    handleLoadFailure()
}
