/*
 * Resolves which AppLanguage the app uses and applies it, checking in order the saved preference,
 * the runtime locale and the fixed default. The runtime locale comes from per-app locales on API
 * 33+, then the resource configuration, then the JVM default. A single volatile cached language is
 * shared by init, currentLanguage, wrapContext and switchLanguage, and once set it takes
 * precedence over storage in currentLanguage and wrapContext. On API 33+ a language is applied
 * through LocaleManager's application locales, while older versions rewrite the resource
 * configuration or build a configuration context. switchLanguage saves, applies and then
 * re-initializes L10n through wrapContext, so later text lookups follow the new language.
 */
package com.peldavo.claw.common.i18n

import android.app.Application
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.peldavo.claw.common.log.Logger
import com.peldavo.claw.common.storage.PreferenceManager
import java.util.Locale

/**
 * Starts language handling when the app opens and updates language after the user changes settings.
 *
 * Language logs use the `LanguageManager` tag.
 */
object LanguageManager {
    /**
     * Tag attached to every Logger.d call made through log.
     */
    private const val TAG = "LanguageManager"

    /** Language that has already been applied to the app. */
    @Volatile
    private var cachedLanguage: AppLanguage? = null

    /**
     * Applies the saved language when the app starts.
     *
     * @param app App object used to set up text resources.
     */
    fun init(app: Application) {
        // A failed storage read yields an empty string, which fromStorageTag maps to null, so the
        // runtime language is tried next.
        val storedTagRaw = readStoredLanguageTag(app)
        val storedLanguage = AppLanguage.fromStorageTag(storedTagRaw)
        val runtimeLanguage = resolveRuntimeLanguage(app)
        // For example, with nothing saved and a device locale of en-GB, both exact tags miss, the
        // Locale language "en" then resolves ENGLISH, and the default is never reached.
        val resolvedLanguage = storedLanguage ?: runtimeLanguage ?: AppLanguage.resolveDefault()

        log(
            "init start storedRaw=$storedTagRaw, stored=${storedLanguage?.storageTag}, " +
                "runtime=${runtimeLanguage?.storageTag}, resolved=${resolvedLanguage.storageTag}"
        )

        // Writes the resolved tag back so that a first start with nothing saved stores the
        // language that was chosen; save errors are swallowed.
        persistLanguageTag(resolvedLanguage.storageTag)
        updateCache(resolvedLanguage, reason = "init-cache")
        applyLanguage(app, resolvedLanguage)

        // After applying, the runtime language is read again. On API 33+ this reads the app
        // locales just set, so the cache holds what the platform reports, with resolvedLanguage as
        // the fallback.
        val effectiveLanguage = resolveRuntimeLanguage(app) ?: resolvedLanguage
        updateCache(effectiveLanguage, reason = "init-effective")

        log(
            "init end effective=${effectiveLanguage.storageTag}, " +
                "locales=${runtimeLocaleTags(app)}"
        )
    }

    /**
     * Gets the language the app is using now.
     *
     * @param context Optional context used to read the saved language and runtime locale.
     * @return Language being used now.
     */
    fun currentLanguage(context: Context? = null): AppLanguage {
        // Once any call has filled the cache, storage and the runtime locale are no longer read
        // here; only init or switchLanguage overwrite it.
        cachedLanguage?.let { return it }

        // With a null context, readStoredLanguageTag calls PreferenceManager's overload that takes
        // no context.
        val storedLanguage = AppLanguage.fromStorageTag(readStoredLanguageTag(context))
        if (storedLanguage != null) {
            updateCache(storedLanguage, reason = "current-stored")
            return storedLanguage
        }

        // Runtime detection needs a context; without one, an unsaved language goes straight to the
        // default.
        val runtimeLanguage = context?.let { resolveRuntimeLanguage(it) }
        if (runtimeLanguage != null) {
            updateCache(runtimeLanguage, reason = "current-runtime")
            return runtimeLanguage
        }

        return AppLanguage.resolveDefault().also {
            updateCache(it, reason = "current-default")
        }
    }

    /**
     * Creates a context with the language the app is using now.
     *
     * @param base Base context to wrap.
     * @return Context for UI and services.
     */
    fun wrapContext(base: Context): Context {
        // Storage and runtime are read on every call, but when the cache is already set they only
        // appear in the log.
        val storedLanguage = AppLanguage.fromStorageTag(readStoredLanguageTag(base))
        val runtimeLanguage = resolveRuntimeLanguage(base)
        val targetLanguage = cachedLanguage
            ?: storedLanguage
            ?: runtimeLanguage
            ?: AppLanguage.resolveDefault()
        updateCache(targetLanguage, reason = "wrapContext")

        // On API 33+ no configuration context is built and base is returned as is; only the JVM
        // defaults are set. Both localesBefore and localesAfter read base here, so they log the
        // same value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val locale = Locale.forLanguageTag(targetLanguage.localeTag)
            setLocaleDefaults(locale)
            log(
                "wrapContext sdk=${Build.VERSION.SDK_INT}, " +
                    "target=${targetLanguage.storageTag}, " +
                    "stored=${storedLanguage?.storageTag}, " +
                    "runtime=${runtimeLanguage?.storageTag}, " +
                    "localesBefore=${runtimeLocaleTags(base)}, " +
                    "localesAfter=${runtimeLocaleTags(base)}"
            )
            return base
        }

        // Below API 33, a configuration context carrying the target locale is created, and
        // applyLanguage then also updates that context's resources.
        val wrappedContext = localizedContext(base, targetLanguage)
        applyLanguage(wrappedContext, targetLanguage)
        log(
            "wrapContext sdk=${Build.VERSION.SDK_INT}, " +
                "target=${targetLanguage.storageTag}, " +
                "stored=${storedLanguage?.storageTag}, " +
                "runtime=${runtimeLanguage?.storageTag}, " +
                "localesBefore=${runtimeLocaleTags(base)}, " +
                "localesAfter=${runtimeLocaleTags(wrappedContext)}"
        )
        return wrappedContext
    }

    /**
     * Saves a new language and updates the app.
     *
     * @param context Context used to update the app.
     * @param language Language the user selected.
     * @return True when the language changed.
     */
    fun switchLanguage(context: Context, language: AppLanguage): Boolean {
        // Uses the application context so the change reaches app-wide resources; the caller's own
        // context is updated separately below when it differs.
        val appContext = context.applicationContext
        val beforeLanguage = currentLanguage(appContext)
        // currentLanguage returns the cache when it is set, so this compares against the last
        // applied language rather than storage.
        val hasChanged = beforeLanguage != language

        log(
            "switch start before=${beforeLanguage.storageTag}, target=${language.storageTag}, " +
                "changed=$hasChanged, localesBefore=${runtimeLocaleTags(appContext)}"
        )

        // Saving and applying run even when hasChanged is false.
        persistLanguageTag(language.storageTag)
        updateCache(language, reason = "switch-target")
        applyLanguage(appContext, language)

        // Reference comparison, so a caller that passes the application context itself is not
        // applied twice.
        if (context !== appContext) {
            applyLanguage(context, language)
        }

        // wrapContext sees the cache just set to language, so L10n's context targets the new
        // language.
        L10n.init(wrapContext(appContext))

        // afterLanguage is used only for logging; the cache keeps the requested language whatever
        // the platform reports.
        val afterLanguage = resolveRuntimeLanguage(context)
            ?: resolveRuntimeLanguage(appContext)
            ?: language
        updateCache(language, reason = "switch-final")

        log(
            "switch end before=${beforeLanguage.storageTag}, target=${language.storageTag}, " +
                "after=${afterLanguage.storageTag}, changed=$hasChanged, " +
                "localesAfter=${runtimeLocaleTags(appContext)}"
        )
        return hasChanged
    }

    /**
     * Sets the JVM defaults, then applies the language to the context: on API 33+ through
     * LocaleManager's app locales, and earlier by overwriting the context's Resources
     * configuration in place.
     */
    private fun applyLanguage(context: Context, language: AppLanguage) {
        val locale = Locale.forLanguageTag(language.localeTag)
        setLocaleDefaults(locale)
        log(
            "applyLanguage sdk=${Build.VERSION.SDK_INT}, context=${context.javaClass.simpleName}, " +
                "target=${language.storageTag}"
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applyAppLocales(context, language.localeTag)
        } else {
            val resources = context.resources
            // Works on a copy of the live configuration and hands the changed copy to
            // updateConfiguration.
            val configuration = Configuration(resources.configuration)
            applyLocaleToConfiguration(configuration, locale)
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    /**
     * Returns a new context whose configuration holds only the target locale; base is left
     * unchanged apart from the JVM defaults.
     */
    private fun localizedContext(base: Context, language: AppLanguage): Context {
        val locale = Locale.forLanguageTag(language.localeTag)
        setLocaleDefaults(locale)

        val configuration = Configuration(base.resources.configuration)
        applyLocaleToConfiguration(configuration, locale)
        return base.createConfigurationContext(configuration)
    }

    /**
     * Sets both the Locale and LocaleList defaults to the single locale, so APIs that read the
     * default locale follow the app language.
     */
    private fun setLocaleDefaults(locale: Locale) {
        Locale.setDefault(locale)
        LocaleList.setDefault(LocaleList(locale))
    }

    private fun applyLocaleToConfiguration(configuration: Configuration, locale: Locale) {
        configuration.setLocales(LocaleList(locale))
        // Layout direction is derived from the locale; both supported languages are left to right.
        configuration.setLayoutDirection(locale)
    }

    private fun applyAppLocales(context: Context, localeTag: String) {
        val localeManager = context.getSystemService(LocaleManager::class.java)
        if (localeManager == null) {
            log("applyAppLocales skipped: LocaleManager unavailable")
            return
        }

        val targetLocales = LocaleList.forLanguageTags(localeTag)
        val currentAppLocales = localeManager.applicationLocales.toLanguageTags()
        log("applyAppLocales current=$currentAppLocales, target=${targetLocales.toLanguageTags()}")
        // Tags are compared ignoring case, and applicationLocales is written only when they
        // differ, which skips writes that would change nothing.
        if (!currentAppLocales.equals(targetLocales.toLanguageTags(), ignoreCase = true)) {
            localeManager.applicationLocales = targetLocales
        }
    }

    private fun resolveAppLocalesTag(context: Context): String {
        val localeManager = context.getSystemService(LocaleManager::class.java)
        // Returns an empty string when the service is missing or when no app locales are set.
        return localeManager?.applicationLocales?.toLanguageTags().orEmpty()
    }

    private fun resolveRuntimeLanguage(context: Context): AppLanguage? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Any failure while reading app locales becomes an empty string and therefore a null
            // language.
            val appLocaleTagRaw = runCatching {
                resolveAppLocalesTag(context)
            }.getOrDefault("")
            val appLocaleLanguage = AppLanguage.fromStorageTag(appLocaleTagRaw)
            if (appLocaleLanguage != null) {
                return appLocaleLanguage
            }
        }

        val configLanguage = runCatching {
            resolveLanguageFromConfiguration(context.resources.configuration)
        }.getOrNull()
        if (configLanguage != null) {
            return configLanguage
        }

        // Last resort is the JVM default. For example, "zh-Hant-TW" matches neither exact tag, but
        // its language "zh" gives CHINESE_SIMPLIFIED.
        val defaultLocale = Locale.getDefault()
        return AppLanguage.fromStorageTag(defaultLocale.toLanguageTag())
            ?: AppLanguage.fromStorageTag(defaultLocale.language)
    }

    private fun resolveLanguageFromConfiguration(
        configuration: Configuration
    ): AppLanguage? {
        val localeList = configuration.locales
        if (localeList.isEmpty) {
            return null
        }
        // Walks the locales in preference order and returns the first supported one; for example,
        // the list [fr-FR, en-US] skips fr-FR and returns ENGLISH.
        for (index in 0 until localeList.size()) {
            val locale = localeList[index] ?: continue
            AppLanguage.fromStorageTag(locale.toLanguageTag())?.let { return it }
            AppLanguage.fromStorageTag(locale.language)?.let { return it }
        }
        return null
    }

    /**
     * Builds a diagnostic string only; it shows "n/a" below API 33, where per-app locales are not
     * read.
     */
    private fun runtimeLocaleTags(context: Context): String {
        val appLocales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resolveAppLocalesTag(context)
        } else {
            "n/a"
        }
        val configLocales = context.resources.configuration.locales.toLanguageTags()
        val defaultLocale = Locale.getDefault().toLanguageTag()
        return "app=$appLocales, config=$configLocales, default=$defaultLocale"
    }

    /**
     * Every cache write goes through here, so each change is logged with its reason and previous
     * value; the last write wins.
     */
    private fun updateCache(language: AppLanguage, reason: String) {
        val previous = cachedLanguage
        cachedLanguage = language
        log(
            "sync reason=$reason, previous=${previous?.storageTag}, " +
                "current=${language.storageTag}"
        )
    }

    /**
     * Gets the language code saved in app storage.
     *
     * @return Saved language code, or an empty string when storage can't be read.
     */
    private fun readStoredLanguageTag(context: Context? = null): String {
        // Either branch turns any storage exception into an empty string.
        return if (context != null) {
            runCatching { PreferenceManager.getAppLanguage(context) }.getOrDefault("")
        } else {
            runCatching { PreferenceManager.getAppLanguage() }.getOrDefault("")
        }
    }

    /**
     * Saves the language code to app storage, ignoring storage errors.
     *
     * @param languageTag Stable language code the app saves.
     */
    private fun persistLanguageTag(languageTag: String) {
        // The result is discarded, so a failed save is silent.
        runCatching { PreferenceManager.saveAppLanguage(languageTag) }
    }

    private fun log(message: String) {
        Logger.d(TAG, message)
    }
}
