/*
 * Shows a message as a toast with a custom TextView: white 14 dp text, at most three lines, on a
 * rounded dark background centered on screen. The show method builds the view and the toast inside
 * one lambda and runs that lambda on the main thread, directly when already there or by posting it
 * to the main looper otherwise. Two private extensions convert dp to pixels with the context's
 * display metrics.
 */
package com.peldavo.claw.common.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

/**
 * uniClaw 统一 Toast，使用半透明深色圆角背景。
 */
object UniClawToast {
    /**
     * 显示统一 Toast；可在任意线程调用，默认短时长。
     */
    fun show(
        context: Context,
        message: CharSequence,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        // Blank or whitespace-only messages return before any view is built, so nothing is shown.
        if (message.isBlank()) {
            return
        }
        // Only the application context is captured by the lambda below, not the context passed in.
        val appContext = context.applicationContext
        val showAction = {
            val textView = TextView(appContext).apply {
                text = message
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                gravity = Gravity.CENTER
                maxLines = 3
                setPadding(
                    appContext.dpToPx(14),
                    appContext.dpToPx(10),
                    appContext.dpToPx(14),
                    appContext.dpToPx(10)
                )
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // 80% 不透明度的黑色
                    setColor(0xCC000000.toInt())
                    cornerRadius = appContext.dpToPxF(10f)
                }
            }
            Toast(appContext).apply {
                this.duration = duration
                setGravity(Gravity.CENTER, 0, 0)
                view = textView
            }.show()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showAction()
        } else {
            Handler(Looper.getMainLooper()).post(showAction)
        }
    }

    /**
     * Truncates toward zero: at density 2.75, 14 dp gives 38.5 and becomes 38 px.
     */
    private fun Context.dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }

    private fun Context.dpToPxF(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }
}
