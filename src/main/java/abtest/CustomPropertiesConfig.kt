/*
 * ABTestConfig that carries caller-supplied custom properties, with a constant apiUrl and
 * isEnabled returning the constructor flag.
 */
package abtest

import org.json.JSONObject

/**
 * 自定义配置实现类
 */
class CustomPropertiesConfig(
    override val customProperties: JSONObject,
    private val enabled: Boolean
) : ABTestConfig("", customProperties, enabled) {

    override val apiUrl: String = ""
    
    override val isEnabled: Boolean get() = enabled
}
