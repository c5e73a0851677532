/*
 * Reloads display data by delegating directly to loadDisplayData, with no changes.
 */
package com.example.tvdisplay

internal fun MainActivity.reloadDisplayData() {
    loadDisplayData()
}
