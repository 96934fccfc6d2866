/*
 * Sends the three QR-code login requests to ApiProvider.apiService, each wrapped in BaseApi's call
 * block with the same user id and QR token; only the scan request hands its String result back.
 */
package com.peldavo.claw.pages.scanlogin.api

import com.peldavo.claw.common.base.BaseApi
import com.peldavo.claw.common.network.api.ApiProvider

/**
 * Function: 扫码登录相关接口调用。
 **/
class ScanLoginApi : BaseApi() {

    /**
     * 扫码登录：提交扫码结果，返回服务端结果。
     */
    suspend fun scanQrLogin(userId: String, qrToken: String): String = call {
        ApiProvider.apiService.scanQrLogin(userId, qrToken)
    }

    /**
     * 确认登录：通知服务器确认二维码登录。
     */
    suspend fun confirmQrLogin(userId: String, qrToken: String) {
        // The value of call is dropped here, so callers receive Unit.
        call {
            ApiProvider.apiService.confirmQrLogin(userId, qrToken)
        }
    }

    /**
     * 取消登录：通知服务器取消二维码登录。
     */
    suspend fun cancelQrLogin(userId: String, qrToken: String) {
        call {
            ApiProvider.apiService.cancelQrLogin(userId, qrToken)
        }
    }
}
