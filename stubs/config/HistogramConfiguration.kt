// Stand-in for DivKit's histogram configuration (outside code no registry serves): which launch types are recorded.
package config

interface HistogramConfiguration {
    fun isColdEnabled(): Boolean

    fun isCoolEnabled(): Boolean

    fun isWarmEnabled(): Boolean
}
