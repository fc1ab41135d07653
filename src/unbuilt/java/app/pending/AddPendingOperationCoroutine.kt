/*
 * Adds the operation to the store, then starts the pending-operations check.
 */
package app.pending

internal suspend fun addPendingOperationCoroutine(platformKey: String, operation: Event) {
    store.addPendingOperation(platformKey, operation)
    startCheckPendingOperations()
}
