/*
 * Acts as a country callback that sends a config request with its stored key and flag once
 * completed.
 */
package app.config

import app.country.CountryManager

class DeferredSetter(
    private val key: String,
    private val enabled: Boolean
) : CountryManager.CountryCallback {

    override fun onComplete() {
        ConfigManager.sendConfigRequest(key, enabled)
    }
}
