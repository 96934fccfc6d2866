/*
 * Turns logical page names plus JSON parameters into concrete route strings, and drives a single
 * NavHostController with several back-stack policies: plain push, single-top, replace-current,
 * login-to-chat and tab switching. Its state is one strong controller reference plus weak
 * references to a host Activity and an RN Activity. Each is set by a bind call and cleared by the
 * matching unbind only when the same instance is passed. Until bind has run, most navigation
 * methods do nothing, and the Boolean and Int ones return false or 0.
 */
package com.peldavo.claw.common.router

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.navigation.NavHostController
import com.peldavo.claw.common.log.Logger
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * 单入口路由管理器。
 * 页面之间导航只走 navController。
 */
object RouterManager {
    private const val TAG = "RouterManager"
    /**
     * The popUpTo anchor for tab switches, so tab state is saved relative to this route, and the
     * one tab that shouldHandleBackToHome treats as home.
     */
    private const val HOME_TAB_ROUTE = "pages/conversationlist"

    /**
     * Matched by exact string against the destination's route; contains(null) is false, so a null
     * route never counts as a tab.
     */
    private val topLevelTabRoutes = setOf(
        "pages/conversationlist",
        "pages/contacts",
        "pages/discover",
        "pages/profile"
    )

    /**
     * Held strongly until unbind receives the same instance; every navigation call reads it at
     * call time.
     */
    private var navController: NavHostController? = null
    private var appContext: Context? = null
    /**
     * Held weakly so a destroyed Activity can be collected; get() may return null even before the
     * unbind call arrives.
     */
    private var hostActivityRef: WeakReference<Activity>? = null
    private var rnActivityRef: WeakReference<Activity>? = null

    fun bindAppContext(context: Context) {
        appContext = context.applicationContext
    }

    fun bindHostActivity(activity: Activity) {
        hostActivityRef = WeakReference(activity)
    }

    /**
     * Identity check, so a late unbind from an old Activity does not clear a newer binding. For
     * example, A binds, B binds, then A unbinds, and B stays bound.
     */
    fun unbindHostActivity(activity: Activity) {
        if (hostActivityRef?.get() === activity) {
            hostActivityRef = null
        }
    }

    fun bind(controller: NavHostController) {
        navController = controller
    }

    fun bindRnActivity(activity: Activity) {
        rnActivityRef = WeakReference(activity)
    }

    fun unbindRnActivity(activity: Activity) {
        if (rnActivityRef?.get() === activity) {
            rnActivityRef = null
        }
    }

    /**
     * Returns false when nothing was bound or the Activity was already collected; otherwise it
     * finishes the Activity and returns true.
     */
    fun finishRnActivity(): Boolean {
        val activity = rnActivityRef?.get() ?: return false
        activity.finish()
        return true
    }

    fun unbind(controller: NavHostController) {
        if (navController === controller) {
            navController = null
        }
    }

    /**
     * Does nothing without a controller, and only adds popUpTo when popUpToRoute is non-null.
     * Exceptions thrown by NavController.navigate reach the caller, unlike navigateSafely.
     */
    fun navigate(route: String, popUpToRoute: String? = null, inclusive: Boolean = false) {
        val targetRoute = normalizeRoute(route)
        Logger.d(TAG, "navigate targetRoute=$targetRoute popUpToRoute=${popUpToRoute ?: ""} inclusive=$inclusive")
        navController?.navigate(targetRoute) {
            popUpToRoute?.let { popUpTo(it) { this.inclusive = inclusive } }
        }
    }

    fun navigateSingleTop(route: String, popUpToRoute: String? = null, inclusive: Boolean = false) {
        val targetRoute = normalizeRoute(route)
        Logger.d(
            TAG,
            "navigateSingleTop targetRoute=$targetRoute popUpToRoute=${popUpToRoute ?: ""} inclusive=$inclusive"
        )
        navController?.navigate(targetRoute) {
            // Prevents a second copy of the target from being pushed when it is already on top of
            // the stack.
            launchSingleTop = true
            popUpToRoute?.let { popUpTo(it) { this.inclusive = inclusive } }
        }
    }

    /**
     * Returns false both when no controller is bound and when navigate throws any Throwable, which
     * is logged. True means the call returned normally.
     */
    fun navigateSafely(route: String, popUpToRoute: String? = null, inclusive: Boolean = false): Boolean {
        val targetRoute = normalizeRoute(route)
        val controller = navController ?: return false
        return try {
            Logger.d(
                TAG,
                "navigateSafely targetRoute=$targetRoute popUpToRoute=${popUpToRoute ?: ""} inclusive=$inclusive"
            )
            controller.navigate(targetRoute) {
                popUpToRoute?.let { popUpTo(it) { this.inclusive = inclusive } }
            }
            true
        } catch (t: Throwable) {
            Logger.e(TAG, "navigateSafely failed targetRoute=$targetRoute", t)
            false
        }
    }

    fun hasRouteInBackStack(route: String): Boolean {
        val controller = navController ?: return false
        val targetRoute = normalizeRoute(route)
        return try {
            // getBackStackEntry throws when no entry matches, so the exception itself is what
            // signals that the route is absent.
            controller.getBackStackEntry(targetRoute)
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun currentRoute(): String? {
        return navController?.currentDestination?.route
    }

    fun navigateReplacingCurrent(route: String) {
        val targetRoute = normalizeRoute(route)
        val controller = navController ?: return
        // Pops by destination id, inclusive, so the target takes the current screen's place. With
        // no current destination it falls back to a plain push.
        val currentDestinationId = controller.currentDestination?.id
        if (currentDestinationId != null) {
            Logger.d(
                TAG,
                "navigateReplacingCurrent targetRoute=$targetRoute currentDestinationId=$currentDestinationId"
            )
            controller.navigate(targetRoute) {
                popUpTo(currentDestinationId) { inclusive = true }
            }
        } else {
            navigate(targetRoute)
        }
    }

    /**
     * Runs in two steps. First it goes to the conversation list, popping up to popUpToRoute
     * (inclusive by default, so the login screen leaves the stack). Then it pushes the target
     * single-top, so back from the chat lands on the list.
     */
    fun navigateFromLoginToChat(route: String, popUpToRoute: String, inclusive: Boolean = true) {
        val targetRoute = normalizeRoute(route)
        val controller = navController
        if (controller == null) {
            navigate(targetRoute, popUpToRoute = popUpToRoute, inclusive = inclusive)
            return
        }
        Logger.d(
            TAG,
            "navigateFromLoginToChat targetRoute=$targetRoute popUpToRoute=$popUpToRoute inclusive=$inclusive"
        )
        controller.navigate("pages/conversationlist") {
            popUpTo(popUpToRoute) { this.inclusive = inclusive }
            launchSingleTop = true
        }
        controller.navigate(targetRoute) {
            launchSingleTop = true
        }
    }

    fun navigateToTeamArtifactsFromFilePreview(route: String) {
        val targetRoute = normalizeRoute(route)
        val controller = navController
        if (controller == null) {
            navigate(targetRoute)
            return
        }

        // Captured before any pop, and compared again below to tell whether the pop actually
        // happened.
        val currentRoute = controller.currentDestination?.route.orEmpty()
        var poppedFilePreview = false
        if (currentRoute == "pages/chat/file-preview") {
            // 先弹出 file-preview 再推送 artifacts，避免返回时又落回 file-preview。
            poppedFilePreview = controller.popBackStack()
            val afterPopRoute = controller.currentDestination?.route.orEmpty()
            Logger.d(
                TAG,
                "navigateToTeamArtifactsFromFilePreview poppedFilePreview=$poppedFilePreview " +
                    "afterPopRoute=$afterPopRoute targetRoute=$targetRoute"
            )
            // After the pop, if the screen beneath is already team artifacts, stop here so the
            // user returns to it instead of getting a duplicate pushed.
            if (afterPopRoute.startsWith("pages/chat/team-artifacts")) {
                return
            }
        }

        // Re-read because a pop may have changed the destination; this also covers starting
        // directly on team artifacts.
        val finalRoute = controller.currentDestination?.route.orEmpty()
        if (finalRoute.startsWith("pages/chat/team-artifacts")) {
            return
        }
        // Reached only when the current screen was file-preview but popBackStack returned false.
        // In that case the preview is replaced rather than left beneath the new screen.
        if (!poppedFilePreview && currentRoute == "pages/chat/file-preview") {
            navigateReplacingCurrent(targetRoute)
            return
        }

        // Failures are logged and swallowed, so callers see no exception.
        runCatching {
            controller.navigate(targetRoute) {
                launchSingleTop = true
            }
        }.onFailure {
            Logger.e(TAG, "navigateToTeamArtifactsFromFilePreview navigate failed targetRoute=$targetRoute", it)
        }
    }

    fun navigateTopLevelTab(route: String) {
        val targetRoute = normalizeRoute(route)
        // The controller check comes first, so with nothing bound even non-tab routes are dropped.
        // Non-tab routes then take the plain navigate path.
        val controller = navController ?: return
        if (!topLevelTabRoutes.contains(targetRoute)) {
            navigate(targetRoute)
            return
        }

        Logger.d(TAG, "navigateTopLevelTab targetRoute=$targetRoute")
        val currentRoute = controller.currentDestination?.route.orEmpty()
        if (currentRoute == targetRoute) {
            return
        }

        // True only if navigate returned normally; exceptions are logged and turned into false.
        val primaryNavigationSucceeded = runCatching {
            // 始终以会话页作为稳定根，配合 saveState/restoreState 恢复每个 tab 的状态。
            controller.navigate(targetRoute) {
                popUpTo(HOME_TAB_ROUTE) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
            true
        }.getOrElse { throwable ->
            Logger.e(TAG, "navigateTopLevelTab primary navigate failed targetRoute=$targetRoute", throwable)
            false
        }

        // Confirms the destination really changed. The fallback runs if the primary call threw, or
        // if the route after it differs from the target.
        val afterPrimaryRoute = controller.currentDestination?.route.orEmpty()
        if (primaryNavigationSucceeded && afterPrimaryRoute == targetRoute) {
            return
        }

        Logger.d(
            TAG,
            "navigateTopLevelTab fallback navigate targetRoute=$targetRoute before=$currentRoute afterPrimary=$afterPrimaryRoute"
        )
        runCatching {
            // The fallback is a bare single-top push with no popUpTo and no state restore.
            controller.navigate(targetRoute) {
                launchSingleTop = true
            }
        }.onFailure { throwable ->
            Logger.e(TAG, "navigateTopLevelTab fallback failed targetRoute=$targetRoute", throwable)
        }
    }

    /**
     * True for the login route and all four tabs. Null gives false, since it neither equals the
     * login route nor is in the set.
     */
    fun shouldBlockSystemBack(currentRoute: String?): Boolean {
        return currentRoute == "pages/login" || topLevelTabRoutes.contains(currentRoute)
    }

    /**
     * True only for contacts, discover and profile; false for the home tab, non-tab routes and
     * null.
     */
    fun shouldHandleBackToHome(currentRoute: String?): Boolean {
        return currentRoute != null &&
            topLevelTabRoutes.contains(currentRoute) &&
            currentRoute != HOME_TAB_ROUTE
    }

    fun isTopLevelTabRoute(route: String?): Boolean = topLevelTabRoutes.contains(route)

    fun back() {
        popBackStackSteps(1)
    }

    fun popBackStackSteps(steps: Int): Int {
        val controller = navController ?: return 0
        // Negative counts are clamped to 0. Every requested pop is attempted even after one fails,
        // and only successful pops are counted. For example, steps=3 with one pop succeeding
        // returns 1.
        val totalSteps = steps.coerceAtLeast(0)
        var poppedCount = 0
        repeat(totalSteps) {
            if (controller.popBackStack()) {
                poppedCount++
            }
        }
        val currentRoute = controller.currentDestination?.route
        Logger.d(
            TAG,
            "popBackStackSteps steps=$totalSteps popped=$poppedCount currentRoute=${currentRoute ?: ""}"
        )
        return poppedCount
    }

    fun isNativeRetainedRoute(routeOrName: String): Boolean {
        // Surrounding whitespace is ignored, so " pages/x " is true. A blank input, or any name
        // not starting with "pages/", is false.
        val name = routeOrName.trim()
        if (name.isBlank()) return false
        return name.startsWith("pages/")
    }

    /**
     * 将“逻辑路由名/RN路由名”统一映射为 app 内真实路由。
     */
    fun buildRouteForNative(pageName: String, paramsJson: String? = null): String {
        // Names not listed below pass through unchanged, and missing key ids fall back to a list
        // page. Example: "pages/chat" with {"conversationId":"a b"} gives
        // "pages/chat/a%20b/lobster/a%20b?rawConversationId=".
        val params = parseJson(paramsJson)
        return when (pageName) {
            "pages/group/member-profile" -> {
                val groupId = params.optString("groupId")
                // Falls back to "userId" when "memberUserId" is blank.
                val memberUserId = params.optString("memberUserId").ifBlank { params.optString("userId") }
                val memberName = params.optString("memberName")
                val memberAvatar = params.optString("memberAvatar")
                val memberCode = params.optString("memberCode")
                // Without both ids it falls back to the conversation list. Unlike
                // buildRouteWithQuery, the detail route keeps every query key even when its value
                // is empty.
                if (groupId.isBlank() || memberUserId.isBlank()) {
                    "pages/conversationlist"
                } else {
                    "pages/friend/detail/${encode(memberUserId)}?groupId=${encode(groupId)}&memberName=${encode(memberName)}&memberAvatar=${encode(memberAvatar)}&memberCode=${encode(memberCode)}"
                }
            }
            "pages/friend/add" -> {
                val keyword = params.optString("keyword")
                // Source defaults to "search"; a blank keyword is dropped from the query.
                val source = params.optString("source").ifBlank { "search" }
                buildRouteWithQuery(
                    basePath = "pages/friend/add",
                    params = mapOf(
                        "keyword" to keyword,
                        "source" to source
                    )
                )
            }
            "pages/friend/scan" -> {
                // A blank returnTo leaves the bare path.
                buildRouteWithQuery(
                    basePath = "pages/friend/scan",
                    params = mapOf("returnTo" to params.optString("returnTo"))
                )
            }
            "pages/friend/detail" -> {
                val friendId = params.optString("friendId").ifBlank { params.optString("userId") }
                if (friendId.isBlank()) {
                    "pages/contacts"
                } else {
                    val groupId = params.optString("groupId")
                    val memberName = params.optString("memberName")
                    val memberAvatar = params.optString("memberAvatar")
                    val memberCode = params.optString("memberCode")
                    val memberType = params.optString("memberType")
                    val memberRemark = params.optString("memberRemark")
                    val isFriend = params.optString("isFriend")
                    "pages/friend/detail/${encode(friendId)}?groupId=${encode(groupId)}&memberName=${encode(memberName)}&memberAvatar=${encode(memberAvatar)}&memberCode=${encode(memberCode)}&memberType=${encode(memberType)}&memberRemark=${encode(memberRemark)}&isFriend=${encode(isFriend)}"
                }
            }
            "pages/profile/bind-phone" -> {
                // Normalizes the flag: true gives "1", 5 gives "1", 0 gives "0", and strings pass
                // through unchanged. A missing key makes opt return null, which goes to optString
                // and yields "", producing the bare path.
                val fromLogin = when (val raw = params.opt("fromLogin")) {
                    is Boolean -> if (raw) "1" else "0"
                    is Number -> if (raw.toInt() != 0) "1" else "0"
                    else -> params.optString("fromLogin")
                }
                if (fromLogin.isBlank()) {
                    "pages/profile/bind-phone"
                } else {
                    buildRouteWithQuery(
                        basePath = "pages/profile/bind-phone",
                        params = mapOf("fromLogin" to fromLogin)
                    )
                }
            }
            "pages/login/verify" -> {
                // Method defaults to "phone"; both values become encoded path segments.
                val method = params.optString("method").ifBlank { "phone" }
                val identifier = params.optString("identifier")
                "pages/login/verify/${encode(method)}/${encode(identifier)}"
            }
            "pages/chat" -> {
                // conversationId falls back to rawConversationId, and the title falls back to the
                // resolved conversationId.
                val conversationId = params.optString("conversationId").ifBlank {
                    params.optString("rawConversationId")
                }
                val conversationType = params.optString("conversationType").ifBlank { "lobster" }
                val conversationTitle = params.optString("conversationTitle").ifBlank { conversationId }
                val rawConversationId = params.optString("rawConversationId")
                if (conversationId.isBlank()) {
                    "pages/conversationlist"
                } else {
                    "pages/chat/${encode(conversationId)}/${encode(conversationType)}/${encode(conversationTitle)}?rawConversationId=${encode(rawConversationId)}"
                }
            }
            "pages/chat/search" -> {
                val conversationId = params.optString("conversationId")
                val conversationType = params.optString("conversationType").ifBlank { "lobster" }
                val conversationTitle = params.optString("conversationTitle")
                // The reverse fallback of "pages/chat": here the raw id defaults to
                // conversationId.
                val rawConversationId = params.optString("rawConversationId").ifBlank { conversationId }
                val entry = params.optString("entry").ifBlank { "chat" }
                if (conversationId.isBlank()) {
                    "pages/conversationlist"
                } else {
                    "pages/chat/search/${encode(conversationId)}?conversationType=${encode(conversationType)}&conversationTitle=${encode(conversationTitle)}&rawConversationId=${encode(rawConversationId)}&entry=${encode(entry)}"
                }
            }
            "pages/conversation/search" -> {
                val scope = params.optString("scope").ifBlank { "chat" }
                buildRouteWithQuery(
                    basePath = "pages/conversation/search",
                    params = mapOf("scope" to scope)
                )
            }
            "pages/team/detail" -> {
                val teamId = params.optString("teamId")
                // With a blank id, each detail page falls back to its list page.
                if (teamId.isBlank()) "pages/teams" else "pages/team/detail/${encode(teamId)}"
            }
            "pages/todo/detail" -> {
                val todoId = params.optString("todoId")
                if (todoId.isBlank()) "pages/tasks" else "pages/todo/detail/${encode(todoId)}"
            }
            "pages/task/detail" -> {
                val taskId = params.optString("taskId")
                if (taskId.isBlank()) "pages/tasks" else "pages/task/detail/${encode(taskId)}"
            }
            else -> pageName
        }
    }

    /**
     * 路由统一入口
     * - replaceCurrent=true：当前原生页替换
     * - replaceCurrent=false：push 到路由栈
     */
    fun navigateToRN(
        componentName: String,
        initialPropsJson: String? = null,
        replaceCurrent: Boolean = false,
        sourceActivity: Activity? = null
    ) {
        // Converts the component name and props with the same mapping used for native pages.
        val targetRoute = buildRouteForNative(componentName, initialPropsJson)

        if (replaceCurrent) {
            navigateReplacingCurrent(targetRoute)
        } else {
            navigate(targetRoute)
        }

        // Finished after the navigation call, whether or not a controller was bound to act on it.
        sourceActivity?.finish()
    }

    private fun parseJson(raw: String?): JSONObject {
        if (raw.isNullOrBlank()) return JSONObject()
        // Blank or malformed JSON becomes an empty object, so every optString below returns "".
        return kotlin.runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
    }

    private fun encode(value: String): String {
        // Uri.encode percent-encodes characters such as "/", "?" and "&", so a value cannot split
        // a path segment or start a new query parameter.
        return Uri.encode(value)
    }

    private fun buildRouteWithQuery(
        basePath: String,
        params: Map<String, String>
    ): String {
        // Blank values are dropped. For example, keyword "" with source "search" gives
        // "pages/friend/add?source=search", and if every value is blank only basePath is returned.
        val query = params
            .filterValues { !it.isBlank() }
            .entries
            .joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        return if (query.isBlank()) basePath else "$basePath?$query"
    }

    /**
     * Returns the route unchanged; every navigation entry point passes its route through here.
     */
    private fun normalizeRoute(route: String): String = route
}
