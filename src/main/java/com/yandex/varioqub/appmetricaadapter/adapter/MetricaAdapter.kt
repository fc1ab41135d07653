/*
 * Defines how analytics gets activated with an API key, how remote config is fetched or loaded
 * from cache and handed to a callback, and how keyed byte data is stored.
 */
package com.yandex.varioqub.appmetricaadapter.adapter

import android.content.Context
import lib.android.config.api.ConfigCallback

/**
 * Adapter over the AppMetrica library found at runtime
 */
interface MetricaAdapter {

    fun activate(context: Context, apiKey: String)

    fun fetchConfig(context: Context, configCallback: ConfigCallback)

    fun loadCachedConfig(context: Context, configCallback: ConfigCallback)

    fun putData(
        key: String,
        data: ByteArray
    )
}
