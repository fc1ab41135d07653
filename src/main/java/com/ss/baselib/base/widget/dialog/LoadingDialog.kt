package com.ss.baselib.base.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import com.ss.baselib.R
import com.ss.baselib.base.util.LogUtil

/**
 * The dialog shown while waiting for an ad to load. Cancelling it (back key) calls onCancel.
 */
class LoadingDialog(activity: Activity, private val onCancel: () -> Unit) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_loading)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(false)
        setOnCancelListener { onCancel() }
    }

    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            LogUtil.e("LoadingDialog", "show error $e")
        }
    }

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            LogUtil.e("LoadingDialog", "dismiss error $e")
        }
    }
}
