package app.consent

/** 指数退避重试的默认空失败回调：重试次数与异常 */
val retryBackoffCatch: suspend (Int, Exception) -> Unit = { _, _ -> }
