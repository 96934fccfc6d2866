/*
 * Registers seven native modules with React Native so that JS can reach each one through
 * NativeModules by the name its getName() returns. It registers no view managers. React Native
 * passes a single ReactApplicationContext to createNativeModules, and every module is built
 * against that same context. The modules share no state with one another through this class.
 */
package com.peldavo.claw.common.rn.bridge

import com.peldavo.claw.common.rn.bridge.modules.RNAppConfigModule
import com.peldavo.claw.common.rn.bridge.modules.RNAvatarModule
import com.peldavo.claw.common.rn.bridge.modules.RNPageIdModule
import com.peldavo.claw.common.rn.bridge.modules.RNQrModule
import com.peldavo.claw.common.rn.bridge.modules.RNRouterModule
import com.peldavo.claw.common.rn.bridge.modules.RNStorageModule
import com.peldavo.claw.common.rn.bridge.modules.RNSystemUiModule
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 商城桥接原生模块注册包。
 *
 * 作用：
 * RN 通过多个 `NativeModules` 模块调用 Android 原生能力（路由、存储、二维码、头像等）；
 * 这些模块必须在 `ReactPackage.createNativeModules` 中注册后才可用。
 *
 * 关键点：
 * - 仅注册模块，不注册 ViewManager。
 * - 模块名由各模块 `getName()` 返回，JS 侧通过 `NativeModules` 按名访问。
 */
class MallBridgePackage : ReactPackage {
    /**
     * Each call builds new module instances bound to the given context. Adding a module to this
     * list is how it becomes visible to JS.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            RNRouterModule(reactContext),
            RNAppConfigModule(reactContext),
            RNQrModule(reactContext),
            RNStorageModule(reactContext),
            RNSystemUiModule(reactContext),
            RNAvatarModule(reactContext),
            RNPageIdModule(reactContext),
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // 没有自定义原生 View，保持空列表。
        return emptyList()
    }
}
