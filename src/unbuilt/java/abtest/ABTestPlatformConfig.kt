package abtest

import org.json.JSONObject

/**
 * AB 测试平台基础配置类
 *
 * 所有平台配置的基类
 */
open class ABTestPlatformConfig(
    open val apiUrl: String,

    /** 自定义公共属性 */
    open val customProperties: JSONObject,

    open val enabled: Boolean
)
