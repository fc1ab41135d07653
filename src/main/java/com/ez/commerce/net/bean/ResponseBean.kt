/*
 * Parses a server reply into code, message and content; malformed text leaves the defaults, code 0
 * and empty strings.
 */
package com.ez.commerce.net.bean

import org.json.JSONObject

class ResponseBean {
    var code : Int = 0
    var message : String? = ""
    var content : String? = ""
    
    companion object {
        
        /**
         * 从 JSON 字符串解析
         */
        fun fromJson(jsonString: String): ResponseBean {
            val param = ResponseBean()
            try {
                val obj = JSONObject(jsonString)
                param.code = obj.optInt("code", 0)
                param.message = obj.optString("message", "")
                // A non-string content value, such as a nested object, comes back as its JSON
                // text.
                param.content = obj.optString("content", "")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return param
        }
    }
}
