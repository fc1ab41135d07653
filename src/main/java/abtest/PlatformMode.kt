package abtest

/**
 * UNDER_19 and OVER_19 use the Sensors provider, SELF the self-built one (see ABTestManager.init).
 */
enum class PlatformMode {
    UNDER_19,
    SELF,
    OVER_19
}
