/*
 * Keeps one process-wide ReactNativeHost and the one-time SoLoader setup it depends on. attach
 * only stores the Application, while init stores it and runs SoLoader.init once. The lazy host
 * reads the stored Application and calls init itself, so attach or init must run before
 * reactNativeHost is first read. warmUp gets the Application from any Context's application
 * context, then starts the React context in the background once.
 */
package com.peldavo.claw.common.rn

import android.app.Application
import android.content.Context
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.rn.bridge.MallBridgePackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader

/**
 * RN 宿主管理器。
 */
object RNManager {
    private const val TAG = "RNManager"

    const val EXTRA_COMPONENT_NAME = "extra_component_name"
    const val EXTRA_INITIAL_PROPS_JSON = "extra_initial_props_json"

    /**
     * Volatile so the unlocked check sees a write made under the lock; the same double-check
     * guards warm-up below.
     */
    @Volatile
    private var initialized = false

    @Volatile
    private var hasWarmedUp = false

    // attach 时仅保存 Application，不触发 SoLoader.init
    private var app: Application? = null

    /**
     * Loaded by reflection, so a library missing from the classpath is skipped instead of breaking
     * startup.
     */
    internal val optionalReactPackageClassNames = listOf(
        "com.reactnativecommunity.asyncstorage.AsyncStoragePackage",
        "com.th3rdwave.safeareacontext.SafeAreaContextPackage",
        "com.swmansion.rnscreens.RNScreensPackage",
        "com.horcrux.svg.SvgPackage",
        "com.dylanvann.fastimage.FastImageViewPackage"
    )

    /**
     * If no Application was stored yet, checkNotNull throws; the lazy value stays unset and the
     * next access tries again.
     */
    val reactNativeHost: ReactNativeHost by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val application = checkNotNull(app) {
            "RNManager requires application context"
        }
        // 首次取 host 时补做初始化
        init(application)

        object : ReactNativeHost(application) {
            override fun getPackages(): MutableList<ReactPackage> {
                val packages = mutableListOf<ReactPackage>()
                packages.add(MainReactPackage())
                // 业务侧扩展包始终保留
                packages.add(MallBridgePackage())
                // Package order is main, then the bridge package, then the optional ones in list
                // order.
                optionalReactPackageClassNames.forEach { className ->
                    val reactPackage = newReactPackageOrNull(className)
                    if (reactPackage != null) {
                        packages.add(reactPackage)
                    }
                }
                Logger.d(
                    TAG,
                    "RN packages: ${packages.joinToString { it.javaClass.simpleName }}"
                )
                return packages
            }

            override fun getJSMainModuleName(): String = "index"

            override fun getBundleAssetName(): String = "index.android.bundle"

            // With developer support off, JS is loaded from the bundled asset named above.
            override fun getUseDeveloperSupport(): Boolean = false
        }
    }

    /**
     * 保存 Application 并初始化 SoLoader。
     */
    fun init(application: Application) {
        // The second check inside the lock stops a racing caller from running SoLoader.init twice;
        // it also replaces any Application stored by attach.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            app = application
            // 显式初始化本地库
            SoLoader.init(application, false)
            initialized = true
            Logger.d(TAG, "RN manager initialized")
        }
    }

    /**
     * 后台预热 React 实例。
     */
    fun warmUp(context: Context) {
        ensureInitialized(context)
        if (hasWarmedUp) return
        synchronized(this) {
            if (hasWarmedUp) return
            // Reading the host here may build it first; the context is created asynchronously, so
            // the flag means started, not finished.
            reactNativeHost.reactInstanceManager.createReactContextInBackground()
            hasWarmedUp = true
            Logger.d(TAG, "RN bridge warm up")
        }
    }

    private fun ensureInitialized(context: Context) {
        if (initialized) return
        val appContext = context.applicationContext
        val application = appContext as? Application
            ?: error("RNManager requires application context")
        init(application)
    }

    /**
     * Keeps only the first Application and leaves SoLoader untouched.
     */
    fun attach(application: Application) {
        if (app != null) return
        synchronized(this) {
            if (app == null) {
                app = application
            }
        }
    }

    private fun newReactPackageOrNull(className: String): ReactPackage? {
        return try {
            val reactPackageClass = ReactPackage::class.java
            val loadedClass = Class.forName(className)
            if (!reactPackageClass.isAssignableFrom(loadedClass)) {
                Logger.d(TAG, "Skip non-ReactPackage class: $className")
                null
            } else {
                loadedClass.getDeclaredConstructor().newInstance() as ReactPackage
            }
        } catch (_: Throwable) {
            Logger.d(TAG, "Optional RN package missing: $className")
            null
        }
    }
}
