/*
 * Contract for an AB test platform: a name, initialization, an initialized flag, and keyed value
 * lookup that returns at once, through a callback, or by suspending.
 */
package abtest

/**
 * AB 测试平台接口
 *
 * 所有 AB 测试平台（神策、自建等）都需要实现此接口
 */
interface ABTestPlatform {

    fun getName(): String

    fun initialize()

    fun <T> getValue(key: String, defaultValue: T): T

    fun <T> getValueAsync(key: String, defaultValue: T, callback: (T) -> Unit, strategy: LoadStrategy)

    suspend fun getValueSuspend(key: String, strategy: LoadStrategy): Any?

    val isInitialized: Boolean
}
