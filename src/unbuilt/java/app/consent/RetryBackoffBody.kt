package app.consent

/** 指数退避重试的默认空回调（单参数） */
val retryBackoffBody: suspend (Any?) -> Unit = {}
