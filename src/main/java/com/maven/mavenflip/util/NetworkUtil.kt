package com.maven.mavenflip.util

import android.content.Context
import android.net.ConnectivityManager

/** Kind of the active network connection. */
object NetworkUtil {

    private const val NOT_CONNECTED = 0
    const val WIFI = 1
    private const val MOBILE = 2

    /** 1 on Wi-Fi, 2 on a mobile network, 0 with no connection (or no context). */
    fun getConnectivityStatus(context: Context?): Int {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = manager?.activeNetworkInfo
        if (info == null || !info.isConnected) {
            return NOT_CONNECTED
        }
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> WIFI
            ConnectivityManager.TYPE_MOBILE -> MOBILE
            else -> NOT_CONNECTED
        }
    }
}
