/*
 * Renders LoginScreen in a 360x780 dp Robolectric window with native graphics and types a phone
 * number. It saves the window's decor view as a PNG, then taps the send-code button before the
 * terms are ticked. Confirming the dialog that follows must record privacy consent. After that,
 * the model must either open verification or start a send cooldown.
 */
package com.peldavo.claw.pages.login

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.peldavo.claw.ComponentActivityRegistered
import com.peldavo.claw.common.ui.theme.AppTheme
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.login.view.LoginScreen
import com.peldavo.claw.pages.login.viewmodel.LoginViewModel
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Draws the login screen to target/screens/login.png; sending a code before the terms are ticked asks to accept them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginScreenRenderTest {
    @get:Rule(order = 0) val activity = ComponentActivityRegistered()
    /**
     * createAndroidComposeRule exposes compose.activity, which is needed to reach the window's
     * decor view below.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun setUp() = MockBackend.start()

    @Test
    fun loginScreenRendersAndAsksForTheTerms() {
        val model = LoginViewModel()
        compose.setContent { AppTheme { LoginScreen(model) } }
        // The phone field is found as the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("13800009999")
        compose.waitForIdle()
        val decor = compose.activity.window.decorView
        // The bitmap takes the decor's size, which follows from the Config qualifiers on the
        // class.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        // The quality value has no effect for PNG, which is lossless.
        File("target/screens", "login.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("同意并继续").performClick()
        compose.waitForIdle()
        // Checked right after idle, so consent must be saved when the dialog is confirmed, before
        // any request returns.
        assertTrue(AuthState.hasAcceptedPrivacyAgreement())
        // Either signal counts as proof that the code request went through after consent.
        MockBackend.await { model.verifyTarget != null || model.sendCodeCooldownSeconds > 0 }
    }
}
