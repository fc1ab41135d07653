/*
 * Enumerates three fetch strategy constants: CACHE, ASYNC and FAST.
 */
package abtest

enum class FetchStrategy {
    CACHE,
    ASYNC,
    FAST,
}
