package adjust

/**
 * @Description Adjust 事件配置
 */
data class AdjustEventCfg(
    val eventType: String,
    val eventName: String,
    val eventToken: String,
    val eventValue1: String,
    val eventValue2: String
)
