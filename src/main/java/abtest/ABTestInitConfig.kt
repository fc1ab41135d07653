package abtest

/**
 * What ABTestManager.init needs: the platform mode, which picks the provider, and each platform's config.
 */
class ABTestInitConfig(
    val platform: PlatformMode,
    val configs: Map<Platform, ABTestConfig>
)
