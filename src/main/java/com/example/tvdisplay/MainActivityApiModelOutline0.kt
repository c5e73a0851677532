package com.example.tvdisplay

internal object MainActivityApiModelOutline0 {
}
