/*
 * Pulls invite codes out of custom-scheme links, app links, registration web pages and clipboard
 * text, and saves a found code as pending in AuthState. Intent and clipboard capture both go
 * through parse. Parse first accepts a URI only if its scheme, host and path, or a hash-route
 * fragment, match a known invite form. It then reads the code from the ref or code query
 * parameter, or else from a query inside the fragment.
 */
package com.peldavo.claw.features.invite

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.peldavo.claw.features.auth.AuthState

object InviteRegistrationDeepLink {
  private const val CUSTOM_SCHEME = "uniclaw"
  private const val CUSTOM_INVITE_HOST = "invite"
  private const val APP_LINK_INVITE_PATH = "/invite"
  private const val REGISTER_WEB_PATH = "/claw/register"

  private val APP_LINK_HOSTS = setOf(
    "server.site-a.example",
    "server.site-b.example",
    "server.site-c.example",
  )

  private val REGISTER_WEB_HOSTS = setOf(
    "www.site-c.example",
    "pc.site-b.example",
  )

  private val LINK_PATTERN = Regex("(?:https?://|uniclaw://)[^\\s<>\"']+", RegexOption.IGNORE_CASE)

  /**
   * A blank code gives an empty string; otherwise the trimmed code is URI-encoded into the ref
   * parameter, which extractInviteCode checks first.
   */
  fun buildOpenAppScheme(inviteCode: String): String {
    val trimmedCode = inviteCode.trim()
    if (trimmedCode.isBlank()) return ""
    return "$CUSTOM_SCHEME://$CUSTOM_INVITE_HOST?ref=${Uri.encode(trimmedCode)}"
  }

  /**
   * A null intent or a URI without a code returns false, and nothing is saved.
   */
  fun captureFromIntent(intent: Intent?): Boolean {
    val inviteCode = parse(intent?.data)
    if (inviteCode.isBlank()) return false
    AuthState.savePendingInviteCode(inviteCode)
    return true
  }

  /**
   * Runs only after the privacy agreement is accepted and while no session exists; the first item
   * with a code wins.
   */
  fun captureFromClipboard(context: Context): Boolean {
    if (!AuthState.hasAcceptedPrivacyAgreement()) return false
    if (AuthState.hasSession()) return false

    val clipboardManager = context.getSystemService(ClipboardManager::class.java) ?: return false
    if (!clipboardManager.hasPrimaryClip()) return false

    // Reading the clip may throw, and a failure counts as no clip.
    val clipData = runCatching { clipboardManager.primaryClip }.getOrNull() ?: return false
    for (index in 0 until clipData.itemCount) {
      val item = clipData.getItemAt(index) ?: continue
      // Every representation of the clip item is tried in turn until one yields an invite code.
      val candidates = listOfNotNull(
        item.text,
        item.uri?.toString(),
        item.intent?.dataString,
        runCatching { item.coerceToText(context) }.getOrNull(),
      )
      val inviteCode = candidates.firstNotNullOfOrNull { candidate ->
        parse(candidate).takeIf { it.isNotBlank() }
      }
      if (inviteCode != null) {
        AuthState.savePendingInviteCode(inviteCode)
        return true
      }
    }

    return false
  }

  fun parse(raw: CharSequence?): String {
    val text = raw?.toString()?.trim().orEmpty()
    if (text.isBlank()) return ""

    parseCandidate(text).takeIf { it.isNotBlank() }?.let { return it }

    return LINK_PATTERN.findAll(text)
      .mapNotNull { match -> parseCandidate(match.value).takeIf { it.isNotBlank() } }
      .firstOrNull()
      .orEmpty()
  }

  fun parse(uri: Uri?): String {
    if (uri == null) return ""

    // Scheme and host are compared case-insensitively, the path case-sensitively; endsWith also
    // admits prefixed paths such as /app/invite.
    val scheme = uri.scheme.orEmpty().lowercase()
    val host = uri.host.orEmpty().lowercase()
    val path = uri.path.orEmpty()
    val fragment = uri.fragment.orEmpty()

    val isCustomInvite = scheme == CUSTOM_SCHEME && host == CUSTOM_INVITE_HOST
    val isAppLinkInvite =
      scheme == "https" &&
        host in APP_LINK_HOSTS &&
        (path == APP_LINK_INVITE_PATH || path.endsWith(APP_LINK_INVITE_PATH))
    val isWebRegister =
      scheme == "https" &&
        host in REGISTER_WEB_HOSTS &&
        (path == REGISTER_WEB_PATH || path.endsWith(REGISTER_WEB_PATH))
    // Hash-routed registration pages carry the invite code inside the fragment.
    val isRegisterHashRoute = fragment.lowercase().contains("/login-new")

    // The hash-route test ignores scheme and host, so any URI whose fragment contains /login-new
    // passes.
    if (!isCustomInvite && !isAppLinkInvite && !isWebRegister && !isRegisterHashRoute) {
      return ""
    }

    return extractInviteCode(uri, fragment)
  }

  /**
   * Parse failures become an empty string, so a malformed candidate just yields no code.
   */
  private fun parseCandidate(value: String): String {
    val candidate = value.trim()
    if (candidate.isBlank()) return ""
    return runCatching { parse(Uri.parse(candidate)) }.getOrDefault("")
  }

  /**
   * Query ref takes precedence over code, and blank values are skipped. The fragment query is read
   * only when neither parameter has a value.
   */
  private fun extractInviteCode(uri: Uri, fragment: String): String {
    uri.getQueryParameter("ref")
      ?.trim()
      ?.takeIf { it.isNotBlank() }
      ?.let { return it }

    uri.getQueryParameter("code")
      ?.trim()
      ?.takeIf { it.isNotBlank() }
      ?.let { return it }

    // A fragment such as /login-new?code=AB12&x=1 gives the query code=AB12&x=1 and the code AB12.
    val fragmentQuery = fragment.substringAfter('?', missingDelimiterValue = "")
    if (fragmentQuery.isBlank()) return ""

    return fragmentQuery
      .split('&')
      .firstNotNullOfOrNull { pair ->
        val key = pair.substringBefore('=', missingDelimiterValue = "").trim()
        if (key.equals("ref", ignoreCase = true) || key.equals("code", ignoreCase = true)) {
          pair.substringAfter('=', missingDelimiterValue = "")
            .trim()
            .takeIf { it.isNotBlank() }
            ?.let(Uri::decode)
        } else {
          null
        }
      }
      .orEmpty()
  }
}
