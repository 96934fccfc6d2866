/*
 * Hands out the API service, choosing the shared mock or a lazily built real one by AppConfig's
 * mock flag on every access, plus an HTTP message sender and the IM client's receiver.
 */
package com.peldavo.claw.common.network.api

import com.peldavo.claw.common.app.AppConfig
import com.peldavo.claw.common.network.api.mock.MockApiService
import com.peldavo.claw.common.network.api.real.RealApiService
import com.peldavo.claw.common.network.im.IMClient
import com.peldavo.claw.common.network.im.MessageReceiver

object ApiProvider {

    @Volatile
    private var realApiService: ApiService? = null

    val messageSender: MessageSender by lazy {
        HttpMessageSender()
    }

    /**
     * The volatile read skips the lock once set; the recheck inside the lock makes concurrent
     * callers share one RealApiService.
     */
    private fun resolveRealApiService(): ApiService {
        realApiService?.let { return it }
        synchronized(this) {
            return realApiService ?: RealApiService().also {
                realApiService = it
            }
        }
    }

    val apiService: ApiService
        get() {
            return if (AppConfig.isMockMode) {
                MockApiService
            } else {
                resolveRealApiService()
            }
        }

    /** The accessor spelling some callers use (DebugApi, ConversationListApi). */
    @JvmName("currentApiService")
    fun getApiService(): ApiService = apiService

    val messageReceiver: MessageReceiver
        get() = IMClient.messageReceiver()

    /**
     * The next non-mock access then builds a fresh RealApiService.
     */
    fun resetRealApiService() {
        synchronized(this) {
            realApiService = null
        }
    }
}
