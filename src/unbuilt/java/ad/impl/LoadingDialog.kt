/*
 * A non-cancelable loading dialog with a transparent window background, whose show and dismiss log
 * any exception instead of throwing it.
 */
package ad.impl

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import app.consent.LogUtil

class LoadingDialog constructor(context: Context) : Dialog(context, R.style.LoadingDialog) {

    override fun dismiss() {
        try {
            super.dismiss()
        } catch (e: Exception) {
            LogUtil.logException("LoadingDialog", "dismiss error", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.commerce_layout_dialog_loading)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back presses and outside touches do not close it; it must be dismissed from code.
        setCancelable(false)
    }

    override fun show() {
        try {
            super.show()
        } catch (e: Exception) {
            LogUtil.logException("LoadingDialog", "show error", e)
        }
    }
}
