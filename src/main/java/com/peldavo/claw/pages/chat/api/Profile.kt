/*
 * Fetches a user's profile from the shared API service by user id.
 */
package com.peldavo.claw.pages.chat.api

import com.peldavo.claw.common.network.api.ApiProvider
import com.peldavo.claw.pages.profile.model.UserProfile

suspend fun profile(userId: String): UserProfile = ApiProvider.apiService.getProfile(userId)
