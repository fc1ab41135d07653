package com.ss.baselib.base.stat.bean

/** Body of a feedback post. */
class ContentBean(var content: String?)
