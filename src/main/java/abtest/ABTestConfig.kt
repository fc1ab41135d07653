/*
 * Open base type holding a platform's API URL, custom properties and enabled flag.
 */
package abtest

import org.json.JSONObject

open class ABTestConfig(
    open val apiUrl: String,
    open val customProperties: JSONObject,
    open val isEnabled: Boolean
)
