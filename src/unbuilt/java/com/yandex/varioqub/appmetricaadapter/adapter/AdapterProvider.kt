/*
 * Picks a MetricaAdapter by testing which analytics entry class can be loaded at runtime, and
 * falls back to a no-op adapter when neither class is found.
 */
package com.yandex.varioqub.appmetricaadapter.adapter

import com.yandex.varioqub.appmetricaadapter.detection.ClassAvailability

/**
 * Provide metrica adapter based on detected configuration
 */
internal object AdapterProvider {

    fun getAdapter(): MetricaAdapter {
        return when {
            // This check runs first, so when both libraries are present AppMetricaAdapter is
            // chosen.
            ClassAvailability.isAvailable("io.appmetrica.analytics.AppMetrica") -> {
                AppMetricaAdapter()
            }
            ClassAvailability.isAvailable("com.yandex.metrica.YandexMetrica") -> {
                YandexMetricaAdapter()
            }
            else -> {
                NoOpMetricaAdapter()
            }
        }
    }
}
