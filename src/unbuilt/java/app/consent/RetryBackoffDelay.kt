package app.consent

/** 指数退避重试的默认空回调（无参数） */
val retryBackoffDelay: suspend () -> Unit = {}
