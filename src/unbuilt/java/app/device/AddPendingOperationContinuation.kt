/*
 * Inserts an operation into the pending store, then starts the pending-operation check so the new
 * row is processed.
 */
package app.device

import app.device.RecordMgrNew.RecordOperation

/**
 * 添加待办操作
 */
suspend fun addPendingOperation(
    platformKey: String,
    operation: RecordOperation?
) {
    RecordMgrNew.pendingStore.insert(platformKey, operation)
    RecordMgrNew.startCheckPendingOperations(RecordMgrNew)
}
