package com.peldavo.claw.common.i18n

import android.content.Context
import com.peldavo.claw.common.log.Logger

/**
 * Gets localized text from the app context.
 */
object L10n {

    private const val TAG = "L10n"

    /** App context currently showing text in the selected language. */
    @Volatile
    private var appContext: Context? = null

    /**
     * Starts text lookup from the given app context.
     *
     * @param context Context used by the app.
     */
    fun init(context: Context) {
        // Wrapping the application context makes text lookups follow the selected language instead
        // of the device locale.
        val wrappedContext = LanguageManager.wrapContext(context.applicationContext)
        // Calling init again replaces the context. switchLanguage does this after each change.
        appContext = wrappedContext
        Logger.d(
            TAG,
            "init locale=${wrappedContext.resources.configuration.locales.toLanguageTags()}"
        )
    }

    /**
     * Gets text for the current app language.
     *
     * @param resId String resource ID.
     * @param formatArgs Values inserted into the text when the string has them.
     * @return Localized text.
     * @throws IllegalStateException When [init] has not been called yet.
     */
    fun text(resId: Int, vararg formatArgs: Any): String {
        val context = appContext
            ?: throw IllegalStateException("L10n is not initialized")

        // Without arguments the raw string is returned, so a literal '%' in it is not treated as a
        // format specifier.
        return if (formatArgs.isEmpty()) {
            context.getString(resId)
        } else {
            context.getString(resId, *formatArgs)
        }
    }
}
