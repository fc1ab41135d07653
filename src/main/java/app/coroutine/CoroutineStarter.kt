/*
 * Runs suspend blocks directly on the calling thread without dispatching them first.
 * startCoroutineUndispatched installs the completion context's thread-context elements around the
 * first run, and resumes completion itself only when the block returns or throws without
 * suspending. The ScopeCoroutine helpers pass a synchronous result to makeCompletingOnce and turn
 * the final state into a return value, COROUTINE_SUSPENDED or a thrown exception. The file-level
 * suppression lets the code reach kotlinx internals such as ScopeCoroutine and makeCompletingOnce.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

/**
 * 不经调度，在当前线程上直接启动协程，执行期间使用 [completion] 上下文的线程上下文。
 *
 * - 若协程未挂起即完成，立即以其结果恢复 [completion]；
 * - 若执行中抛出异常，以失败结果恢复 [completion]。
 */
public fun <R, T> (suspend (R) -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>,
) {
    // The probed continuation is used in place of completion from here on, so debug probes can
    // track this coroutine.
    val cont = probeCoroutineCreated(completion)
    var result: Any? = null
    try {
        val context = completion.context
        // The returned old state is what restoreThreadContext needs; the finally restores it even
        // when the block throws.
        val undispatchedCompletion = updateThreadContext(context, null)
        try {
            // Calls the suspend lambda in its compiled form, with the continuation as an extra
            // argument; the result is either a value or COROUTINE_SUSPENDED.
            result = (this as Function2<R, Continuation<T>, *>).invoke(receiver, cont)
        } finally {
            restoreThreadContext(context, undispatchedCompletion)
        }
    } catch (e: Throwable) {
        cont.resumeWith(kotlin.Result.failure(e))
        return
    }
    // A suspended block resumes cont itself later, so resuming it here as well would complete it
    // twice.
    if (result !== COROUTINE_SUSPENDED) {
        cont.resumeWith(kotlin.Result.success(result as T))
    }
}

/**
 * 在当前线程上直接运行 [block]，并用其结果完成本作用域协程。
 * 若尚无最终结果则返回 [COROUTINE_SUSPENDED]；以异常结束时抛出该异常。
 */
@OptIn(InternalCoroutinesApi::class)
internal fun <T, R> ScopeCoroutine<T>.runAndComplete(receiver: R, block: suspend (R) -> T): Any? {
    // 开始运行
    val result = runCatching { block.startCoroutineUninterceptedOrReturn(receiver, this) }.getOrElse { CompletedExceptionally(it) }
    // 一些操作有机会同步完成
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // 否则以该结果尝试完成本协程
    val state = makeCompletingOnce(result)
    // 仍在等待子协程完成时挂起
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    // A failed block or a failed child ends here as a thrown cause.
    if (state is CompletedExceptionally) throw state.cause
    return state.unboxState()
}

/**
 * 与 [runAndComplete] 相同，但忽略由本协程自身超时引起的 [TimeoutCancellationException]。
 */
@OptIn(InternalCoroutinesApi::class)
internal fun <T, R> ScopeCoroutine<T>.runAndCompleteWithException(receiver: R, block: suspend (R) -> T): Any? {
    // 开始运行
    val result = runCatching { block.startCoroutineUninterceptedOrReturn(receiver, this) }.getOrElse { CompletedExceptionally(it) }
    // 一些操作有机会同步完成
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // 否则以该结果尝试完成本协程
    val state = makeCompletingOnce(result)
    // 仍在等待子协程完成时挂起
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED

    // If this coroutine's own timeout fired, the cause is a TimeoutCancellationException whose
    // coroutine is this, so it is not rethrown. If the block itself threw, its own cause is
    // rethrown; otherwise the block's result is returned.
    if (state is CompletedExceptionally) {
        val exception = state.cause
        // 只有本协程自身的超时异常才不抛出
        if (exception !is TimeoutCancellationException || exception.coroutine !== this) throw exception
        // 块本身以异常结束时抛出该异常
        return if (result is CompletedExceptionally) throw result.cause else result
    }
    // Unwraps the final state into the plain result value.
    return state.unboxState()
}
