/*
 * Starts or resumes coroutines through their context's interceptor with the kotlinx cancellable
 * resume. If anything throws while doing so, the given continuation is first resumed with that
 * failure and the exception is then rethrown, so both the continuation and the caller see it.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * 以失败结果恢复 [continuation]，随后重新抛出该异常。
 */
private fun resumeWithFailure(continuation: Continuation<*>, e: Throwable) {
    continuation.resumeWith(kotlin.Result.failure(e))
    throw e
}

/**
 * 以可取消方式启动协程：创建协程并经拦截器包装后，以 [Unit] 恢复执行，[onCancellation] 随恢复一同传入。
 *
 * 启动过程中抛出的异常会先以失败结果交给 [completion]，然后重新抛出。
 */
@OptIn(InternalCoroutinesApi::class)
public fun <R, T> (suspend (R) -> T).startCancellable(
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null,
) {
    try {
        // The coroutine is created without being started; intercepted wraps it with the context's
        // dispatcher so the Unit resume is dispatched and checks cancellation, with onCancellation
        // passed along.
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(kotlin.Result.success(Unit), onCancellation)
    } catch (e: Throwable) {
        resumeWithFailure(completion, e)
    }
}

/**
 * 以可取消方式恢复当前协程；恢复过程中抛出的异常会先以失败结果交给 [caller]，然后重新抛出。
 */
@OptIn(InternalCoroutinesApi::class)
public fun Continuation<Unit>.resumeCancellable(caller: Continuation<*>, ) {
    try {
        // A failure here is reported to caller, not to this continuation.
        intercepted().resumeCancellableWith(kotlin.Result.success(Unit))
    } catch (e: Throwable) {
        resumeWithFailure(caller, e)
    }
}
