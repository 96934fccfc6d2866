package com.peldavo.claw.pages.splash

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.MockBackend
import com.peldavo.claw.pages.splash.viewmodel.SplashViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first screen follows the session, the e-mail/phone identity and the nickname. */
@RunWith(RobolectricTestRunner::class)
class SplashViewModelTest {
    @Before
    fun setUp() = MockBackend.start()

    private fun firstRoute(): String? {
        val model = SplashViewModel()
        MockBackend.await { model.navigateTo.value != null }
        return model.navigateTo.value
    }

    @Test
    fun firstScreenFollowsSessionIdentityAndNickname() {
        assertEquals("pages/login", firstRoute())

        val userId = MockBackend.signIn("13800001111")
        // The mock names a new user "用户1111", a real nickname: home.
        assertEquals("pages/conversationlist", firstRoute())
        // A nickname equal to the phone is a placeholder: profile setup.
        runBlocking { ApiProvider.apiService.updateProfile(userId, "13800001111", "") }
        assertEquals("pages/profile/setup", firstRoute())
        // Unless this device already finished the setup.
        AuthState.saveProfileSetupCompleted(true)
        assertEquals("pages/conversationlist", firstRoute())

        AuthState.clearAll()
        MockBackend.signIn("splash@claw.test")
        assertEquals("pages/profile/bind-phone?fromLogin=1", firstRoute())

        // A session without the privacy consent starts at login.
        AuthState.declinePrivacyAgreement()
        assertEquals("pages/login", firstRoute())
    }
}
