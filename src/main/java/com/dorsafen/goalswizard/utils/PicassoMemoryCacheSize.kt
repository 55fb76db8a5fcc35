package com.dorsafen.goalswizard.utils

import android.app.ActivityManager
import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

/**
 * Gives Picasso's shared instance a memory cache of a quarter of the app's memory class (Picasso's own default is a
 * seventh), for the journal and goal pictures.
 */
object PicassoMemoryCacheSize {

    fun changePicassoMemoryCacheSize(context: Context) {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val cacheSize = activityManager.memoryClass * 1024 * 1024 / 4
        try {
            Picasso.setSingletonInstance(Picasso.Builder(context).memoryCache(LruCache(cacheSize)).build())
        } catch (e: IllegalStateException) {
            // The shared instance exists already (it can be set only once per process).
            e.printStackTrace()
        }
    }
}
