/*
 * Lets JS pick an image from the gallery and receive a square-cropped local Uri string through a
 * Promise. pickAvatarFromAlbum stores the Promise in pendingPromise and launches a chooser with
 * startActivityForResult. onActivityResult then matches REQUEST_PICK_AVATAR and takes and clears
 * the stored Promise. It resolves "" on cancel or missing data, and otherwise crops through
 * AvatarCropper. Only one pick can be outstanding, because a second call is rejected while
 * pendingPromise is set.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.app.Activity
import android.content.Intent
import com.peldavo.claw.common.image.AvatarCropper
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * 头像选择桥接模块。
 *
 * 作用：
 * 把“相册选图 + 方形裁切 + 返回本地 Uri”能力暴露给 RN：
 * - 拉起系统相册选择器
 * - 对选中图片执行统一裁切（方形）
 * - 返回裁切后的本地头像 Uri（字符串）
 *
 * 这里只负责 Activity 流程编排；裁切细节在 `AvatarCropper` 中。
 */
class RNAvatarModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    /**
     * Holds the JS Promise between launching the picker and receiving its result. A non-null value
     * means a pick is in flight.
     */
    private var pendingPromise: Promise? = null

    init {
        // 监听 Activity 回传，处理“相册选择结果”。
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = MODULE_NAME

    @ReactMethod
    fun pickAvatarFromAlbum(promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No active activity for picking avatar")
            return
        }

        // Rejecting the new call keeps the first caller's Promise from being overwritten and never
        // settled.
        if (pendingPromise != null) {
            promise.reject("PICK_IN_PROGRESS", "Avatar pick is already in progress")
            return
        }

        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }

        // Set before launching so that onActivityResult can find it. It is cleared again if the
        // launch throws, so later picks are not blocked.
        pendingPromise = promise
        runCatching {
            activity.startActivityForResult(
                Intent.createChooser(intent, "Select Avatar"),
                REQUEST_PICK_AVATAR,
            )
        }.onFailure { throwable ->
            pendingPromise = null
            promise.reject("START_PICK_FAILED", throwable)
        }
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PICK_AVATAR) {
            return
        }

        // A matching result with no stored Promise is ignored. Clearing the field before any
        // resolve or reject means each Promise settles once, and a new pick is allowed even if
        // cropping fails.
        val promise = pendingPromise ?: return
        pendingPromise = null

        if (resultCode != Activity.RESULT_OK) {
            // 用户取消选图时返回空字符串。
            promise.resolve("")
            return
        }

        val sourceUri = data?.data
        if (sourceUri == null) {
            promise.resolve("")
            return
        }

        // Cropping runs synchronously on the thread that delivers the activity result. Any
        // exception it throws becomes a CROP_FAILED rejection.
        runCatching {
            // 选图后立即裁切，RN 端拿到的是方形头像。
            AvatarCropper.cropToSquareAvatar(reactContext, sourceUri)
        }.onSuccess { localAvatarUri ->
            promise.resolve(localAvatarUri)
        }.onFailure { throwable ->
            promise.reject("CROP_FAILED", throwable)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // No-op.
    }

    companion object {
        const val MODULE_NAME: String = "ClawAvatarModule"
        private const val REQUEST_PICK_AVATAR: Int = 21_703
    }
}
