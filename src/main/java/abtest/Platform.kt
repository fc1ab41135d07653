package abtest

/**
 * Adding a value means extending the exhaustive when expressions in ABTestManager.
 */
enum class Platform {
    SENSORS,   // 使用神策 SDK
    SELF // 使用 自建 HTTP 服务
}
