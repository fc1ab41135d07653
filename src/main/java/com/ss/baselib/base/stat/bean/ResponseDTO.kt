package com.ss.baselib.base.stat.bean

/**
 * The statistics server's answer: code 20000 means success; content carries the payload (often
 * DES-encrypted JSON, see ResponseUtil).
 */
class ResponseDTO {
    var code: Int = 0
    var message: String? = null
    var content: String? = null

    val isSuccess: Boolean
        get() = code == 20000

    override fun toString() = "ResponseDTO(code=$code, message=$message, content=$content)"
}
