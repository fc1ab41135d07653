package abtest

/**
 * Receives the A/B value that BridgeManager.getAbTestConfigFast / getAbTestConfigAsync fetch.
 */
interface AbTestCallback {
    fun onResult(value: String)
}
