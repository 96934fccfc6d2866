/*
 * Walks a started Robolectric app through the React Native bridge modules in turn: config
 * constants, storage tied to AuthState, saving a QR image to the album, picking an avatar, system
 * bar and keyboard styling, page-id tracking and routing. Every promise method goes through call,
 * which prints the first resolved value and waits on a latch, so the output is a transcript rather
 * than assertions. The activity is made the React host with onHostResume before the avatar picker
 * and system-UI calls. The routing calls work on a NavHostController bound by boundNavController.
 */
package com.peldavo.claw.common.rn.bridge.modules

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.gartalix.sdk.acanalyticssdk.ref.RefDigManager
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.features.auth.AuthState
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Bridge example (README), not part of the test run: plays React Native's part, calling each bridge module's methods
 * as JS would (with a Promise) in the started app, and prints what they resolve.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {
    @get:Rule
    val registered = ComponentActivityRegistered()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * One ReactApplicationContext is shared by every module created below, so the host-resume and
     * activity-result calls reach all of them.
     */
    private val context = ReactApplicationContext(app)

    /**
     * Passes method a promise whose resolve prints the value and releases the latch and whose
     * reject only releases it. It then runs action, such as answering a picker, and drains the
     * main looper so posted work runs. Finally it waits up to 10 s and prints (no answer) on a
     * timeout.
     */
    private fun call(name: String, action: () -> Unit = {}, method: (Promise) -> Unit) {
        val done = CountDownLatch(1)
        method(PromiseImpl({ println("$name -> ${it.firstOrNull()}"); done.countDown() }, { done.countDown() }))
        action()
        shadowOf(Looper.getMainLooper()).idle()
        if (!done.await(10, TimeUnit.SECONDS)) println("$name -> (no answer)")
    }

    @Test
    fun callEachModule() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Registers this activity as the current host; the avatar picker starts its request from
        // it, and the system-UI module styles its window.
        context.onHostResume(activity)

        println("ClawAppConfigModule constants -> ${RNAppConfigModule(context).constants}")

        val storage = RNStorageModule(context)
        // Keys with the claw_ prefix map to the native session, so setting claw_user_sig changes
        // AuthState.userSig and removing claw_token ends the session.
        AuthState.saveSession("token-1", "user_1", "sig-1")
        call("ClawStorageModule.getItem(claw_token)") { storage.getItem("claw_token", it) }
        call("ClawStorageModule.setItem(claw_user_sig, sig-2)") { storage.setItem("claw_user_sig", "sig-2", it) }
        println("  native session userSig = ${AuthState.userSig()}")
        call("ClawStorageModule.setItem(theme, dark)") { storage.setItem("theme", "dark", it) }
        call("ClawStorageModule.getItem(theme)") { storage.getItem("theme", it) }
        call("ClawStorageModule.removeItem(claw_token)") { storage.removeItem("claw_token", it) }
        println("  native session present = ${AuthState.hasSession()}")

        // The device's photo album (MediaStore), which Robolectric lacks: the host keeps what the module writes.
        val album = ByteArrayOutputStream()
        // A write to the URI ending in /1 lands in album; if the module writes to any other URI,
        // the printed size is 0.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), album)
        call("ClawQrModule.saveQrToAlbum(uniclaw:user:u1)") { RNQrModule(context).saveQrToAlbum("uniclaw:user:u1", it) }
        println("  album received ${album.size()} bytes")

        val picked = File(app.cacheDir, "picked.png")
        // A 40x30 PNG written to the cache directory is the file handed back as the picked image.
        picked.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        call("ClawAvatarModule.pickAvatarFromAlbum", action = {
            // The user picks the image in the system's picker.
            val request = shadowOf(activity).nextStartedActivityForResult
            context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }) { RNAvatarModule(context).pickAvatarFromAlbum(it) }

        val systemUi = RNSystemUiModule(context)
        // statusBarColor is ARGB hex; the print after the looper drains shows the window's
        // resulting status bar colour and softInputMode in hex.
        systemUi.setSystemBarsStyle("""{"statusBarColor":"#FF112233","statusBarStyle":"dark-content"}""")
        systemUi.setPageLayoutInsets("""{"keyboardMode":"pan"}""")
        shadowOf(Looper.getMainLooper()).idle()
        println("ClawSystemUiModule -> statusBarColor=#${Integer.toHexString(activity.window.statusBarColor)} softInputMode=0x${Integer.toHexString(activity.window.attributes.softInputMode)}")

        val pageId = RNPageIdModule(context)
        AuthState.acceptPrivacyAgreement()
        // A resumed page is recorded first so the ref path and the previous ref have an entry;
        // setPageId gets padded text, and getCurrentPageId prints what was kept.
        RefDigManager.getInstance().onPageResumed("pages/conversationlist")
        pageId.setPageId(" rn_mall ")
        call("RNPageIdModule.getCurrentPageId") { pageId.getCurrentPageId(it) }
        call("RNPageIdModule.getRefPath") { pageId.getRefPath(it) }
        call("RNPageIdModule.getPreviousRefJson") { pageId.getPreviousRefJson(it) }
        call("RNPageIdModule.getCustomEventByUniqId(none)") { pageId.getCustomEventByUniqId("none", it) }

        // The router module navigates the controller that boundNavController binds in
        // RouterManager; each print reads that controller's back stack or destination.
        val nav = boundNavController()
        context.onHostDestroy()
        val router = RNRouterModule(context)
        // conversationId contains a slash, a space and an ampersand, which have to be encoded into
        // the chat route's path and decoded back in the arguments.
        router.navigateNative("pages/chat", """{"conversationId":"g/1 &x","conversationType":"group"}""")
        shadowOf(Looper.getMainLooper()).idle()
        println("ClawRouterModule.navigateNative(pages/chat) -> ${nav.currentBackStackEntry?.arguments}")
        // __replace is set to true; the printed back stack shows whether the previous chat entry
        // was kept under the friend page.
        router.navigateRN("pages/friend/add", """{"keyword":"a?b","__replace":true}""")
        shadowOf(Looper.getMainLooper()).idle()
        println("ClawRouterModule.navigateRN(pages/friend/add, replace) -> ${nav.currentBackStack.value.mapNotNull { it.destination.route }}")
        router.back()
        shadowOf(Looper.getMainLooper()).idle()
        println("ClawRouterModule.back -> ${nav.currentDestination?.route}")
    }
}
