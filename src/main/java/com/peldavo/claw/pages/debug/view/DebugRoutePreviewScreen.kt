/*
 * Debug screen where a developer types or picks a route string and opens it through RouterManager,
 * with a toast when the input is blank or navigation reports failure. DebugRoutePreviewScreen
 * holds the text-field state and builds the route catalogue once with buildDebugRouteGroups. That
 * builder reads String constants from RoutePath by reflection, adds routes with sample parameters,
 * then dedupes, sorts and groups them by category. Each group is drawn as a RouteCard of
 * RouteOptionRow entries. Tapping an entry only copies its route into the field; navigation
 * happens only when the open button is pressed.
 */
package com.peldavo.claw.pages.debug.view

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldavo.claw.R
import com.peldavo.claw.common.router.RoutePath
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.UniClawPrimaryButton
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * Entry composable. The first card holds the free-form route input and open button, and one card
 * per DebugRouteGroup follows it, in the order buildDebugRouteGroups returns.
 */
@Composable
fun DebugRoutePreviewScreen() {
    // rememberSaveable keeps the typed route when the screen is recreated, for example on
    // rotation. It starts as "pages/settings" so the open button works without any typing.
    var routeInput by rememberSaveable { mutableStateOf("pages/settings") }
    val context = LocalContext.current
    // remember makes the reflection and grouping in buildDebugRouteGroups run once while this
    // screen stays in composition, instead of on every recomposition caused by typing.
    val routeGroups = remember { buildDebugRouteGroups() }
    // Both toast texts are resolved here, in composable scope, because stringResource cannot be
    // called inside the non-composable onClick lambda below.
    val emptyText = stringResource(R.string.pages_debug_route_preview_empty)
    val invalidText = stringResource(R.string.pages_debug_route_preview_invalid)

    // The back action only delegates to RouterManager.back(); this screen keeps no navigation
    // state of its own.
    GroupStyleTopBarPageLayout(
        title = stringResource(R.string.pages_debug_route_preview_title),
        onBackClick = {
            RouterManager.back()
        },
        dividerColor = UniClawPageStyle.topBarDivider
    ) {
        // The column scrolls because the route groups together can be taller than the screen.
        // spacedBy puts 8dp between consecutive cards.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = pageHorizontalPadding, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            RouteCard {
                Text(
                    text = stringResource(R.string.pages_debug_route_preview_desc),
                    color = Color(0xFF717171),
                    style = TextStyle(
                        fontSize = 14.dpText,
                        fontWeight = FontWeight.W400,
                        lineHeight = 22.dpText,
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                // Each keystroke writes into routeInput, so the field and the row taps below share
                // one source of truth.
                UniClawGlassInputField(
                    value = routeInput,
                    onValueChange = { routeInput = it },
                    placeholder = stringResource(R.string.pages_debug_route_preview_input_hint),
                    modifier = Modifier.padding(top = 12.dp),
                    null
                )
                // The input is trimmed before checking, so "  pages/login " is opened as
                // "pages/login".
                UniClawPrimaryButton(
                    text = stringResource(R.string.pages_debug_route_preview_open),
                    onClick = {
                        val target = routeInput.trim()
                        when {
                            // Whitespace-only input becomes blank after trimming and is rejected
                            // before the router is called.
                            target.isBlank() -> UniClawToast.show(context, emptyText, Toast.LENGTH_SHORT)
                            // navigateSafely returns a Boolean, and only false produces the
                            // invalid-route toast. The when has no else branch, so a successful
                            // navigation shows nothing here.
                            !RouterManager.navigateSafely(target) -> UniClawToast.show(context, invalidText, Toast.LENGTH_SHORT)
                        }
                    },
                    modifier = Modifier.padding(top = 14.dp)
                )
            }

            // Each group from buildDebugRouteGroups gets its own card with a bold title, then its
            // routes in the sorted order produced there.
            routeGroups.forEach { group ->
                RouteCard {
                    Text(
                        text = group.title,
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = Color(0xFF191919),
                        style = TextStyle(
                            fontSize = 15.dpText,
                            fontWeight = FontWeight.W600,
                            lineHeight = 22.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false)
                        )
                    )
                    // Row text joins route and label with a full-width colon, giving for example
                    // "pages/chat：聊天页".
                    group.options.forEachIndexed { index, item ->
                        RouteOptionRow(
                            text = "${item.route}：${item.label}",
                            onClick = { routeInput = item.route }
                        )
                        // Dividers go only between rows, never after the last. With three options,
                        // dividers follow index 0 and index 1 only.
                        if (index < group.options.lastIndex) {
                            HorizontalDivider(
                                thickness = UniClawPageStyle.hairlineThickness,
                                color = UniClawPageStyle.cardItemDivider
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Card container shared by the input section and every route group. Background and border use the
 * same 20dp rounded shape so the stroke follows the fill. The ColumnScope receiver lets callers
 * stack children vertically.
 */
@Composable
private fun RouteCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, RoundedCornerShape(20.dp))
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 14.dp),
        content = content
    )
}

/**
 * Fixed-height 56dp selectable row. The single line with ellipsis keeps long parameter routes from
 * wrapping and changing the row height.
 */
@Composable
private fun RouteOptionRow(
    text: String,
    onClick: () -> Unit
) {
    val rowShape = RoundedCornerShape(16.dp)
    // The click modifier comes before padding, so the touch area covers the full row width
    // including the 8dp side padding, clipped to rowShape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .uniclawClickable(shape = rowShape, onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = Color(0xFF191919),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(
                fontSize = 13.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 20.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

/**
 * Builds the grouped catalogue. Only fields whose get(null) returns a String are kept; a field
 * that throws, such as one that is not static, is turned into null by runCatching and dropped by
 * mapNotNull. Routes outside the "pages/" prefix and "pages/recharge" are excluded. A reflected
 * route missing from labelMap gets the label "未标注页面", and one missing from categoryMap falls into
 * "任务与扩展".
 */
private fun buildDebugRouteGroups(): List<DebugRouteGroup> {
    // Display order of groups. Titles not listed here would be shown after these, sorted
    // alphabetically. Every value in categoryMap, the "任务与扩展" fallback and the "参数示例" extras are
    // all listed, so with the current data that extra tail is empty.
    val groupOrder = listOf(
        "登录与新手流程",
        "首页与主导航",
        "个人信息",
        "设置与账号安全",
        "IM-会话与消息",
        "IM-好友与通讯录",
        "IM-群组",
        "任务与扩展",
        "调试工具",
        "参数示例"
    )
    // Human-readable labels keyed by exact route string. Lookup is exact, so a RoutePath constant
    // with a different spelling falls back to the unlabeled text.
    val labelMap = mapOf(
        "pages/splash" to "启动页",
        "pages/login" to "登录页",
        "pages/login/verify" to "验证码确认页",
        "pages/profile/setup" to "设置个人身份页",
        "pages/adoptclaw" to "创建Agent页",
        "pages/guide/intro" to "新手引导页",
        "pages/guide/scene" to "场景选择页",
        "pages/conversationlist" to "会话列表页",
        "pages/chat" to "聊天页",
        "pages/chat/forward-record" to "转发记录页",
        "pages/chat/settings" to "聊天设置页",
        "pages/chat/team-artifacts" to "团队产物页",
        "pages/chat/report/reason" to "举报原因页",
        "pages/chat/report/evidence" to "举报证据页",
        "pages/system/notifications" to "系统通知页",
        "pages/system/report-result" to "举报结果页",
        "pages/tasks" to "任务页",
        "pages/contacts" to "通讯录页",
        "pages/contacts/new-friends" to "新的朋友页",
        "pages/contacts/group-chats" to "群聊列表页",
        "pages/todo/detail" to "待办详情页",
        "pages/task/detail" to "任务详情页",
        "pages/discover" to "发现页",
        "pages/debug" to "调试设置页",
        "pages/debug/route-preview" to "路由页面预览页",
        "pages/profile" to "我的页",
        "pages/friends" to "好友页",
        "pages/friend/detail" to "好友详情页",
        "pages/friend/remark" to "好友备注页",
        "pages/friend/add" to "添加好友页",
        "pages/friend/phone" to "手机通讯录页",
        "pages/friend/phone/contacts" to "通讯录好友列表页",
        "pages/friend/scan" to "扫一扫页",
        "pages/group/face-to-face" to "面对面建群页",
        "pages/profile/qr" to "个人二维码页",
        "pages/group/create" to "创建群聊页",
        "pages/group/rename" to "群重命名页",
        "pages/group/announcement/edit" to "群公告编辑页",
        "pages/group/announcement/detail" to "群公告详情页",
        "pages/group/admins" to "群管理员页",
        "pages/settings" to "设置页",
        "pages/account/cancel/intro" to "注销账号说明页",
        "pages/account/cancel/verify" to "注销账号验证页",
        "pages/account/cancel/confirm" to "注销账号确认页",
        "pages/profile/settings" to "个人资料设置页",
        "pages/profile/edit-nickname" to "修改昵称页",
        "pages/profile/edit-user-id" to "修改用户ID页",
        "pages/profile/bind-phone" to "绑定手机号页",
        "pages/profile/bind-email" to "绑定邮箱页",
        "pages/teams" to "团队页",
        "pages/team/detail" to "团队详情页",
        "pages/memory" to "记忆页",
        "pages/conversation/search" to "会话搜索页",
        "pages/chat/search" to "聊天记录搜索页",
        "pages/group/member-profile" to "群成员资料页",
    )
    // Assigns each known route to one of the groupOrder titles. Keys match labelMap, but the two
    // maps are looked up separately, so a route can have a label without a category or the other
    // way round.
    val categoryMap = mapOf(
        "pages/splash" to "登录与新手流程",
        "pages/login" to "登录与新手流程",
        "pages/login/verify" to "登录与新手流程",
        "pages/profile/setup" to "登录与新手流程",
        "pages/adoptclaw" to "登录与新手流程",
        "pages/guide/intro" to "登录与新手流程",
        "pages/guide/scene" to "登录与新手流程",
        "pages/conversationlist" to "首页与主导航",
        "pages/contacts" to "首页与主导航",
        "pages/discover" to "首页与主导航",
        "pages/profile" to "首页与主导航",
        "pages/profile/qr" to "个人信息",
        "pages/profile/settings" to "个人信息",
        "pages/profile/edit-nickname" to "个人信息",
        "pages/profile/edit-user-id" to "个人信息",
        "pages/profile/bind-phone" to "个人信息",
        "pages/profile/bind-email" to "个人信息",
        "pages/settings" to "设置与账号安全",
        "pages/account/cancel/intro" to "设置与账号安全",
        "pages/account/cancel/verify" to "设置与账号安全",
        "pages/account/cancel/confirm" to "设置与账号安全",
        "pages/chat" to "IM-会话与消息",
        "pages/chat/forward-record" to "IM-会话与消息",
        "pages/chat/search" to "IM-会话与消息",
        "pages/conversation/search" to "IM-会话与消息",
        "pages/chat/settings" to "IM-会话与消息",
        "pages/chat/team-artifacts" to "IM-会话与消息",
        "pages/system/notifications" to "IM-会话与消息",
        "pages/system/report-result" to "IM-会话与消息",
        "pages/chat/report/reason" to "IM-会话与消息",
        "pages/chat/report/evidence" to "IM-会话与消息",
        "pages/friends" to "IM-好友与通讯录",
        "pages/friend/add" to "IM-好友与通讯录",
        "pages/friend/detail" to "IM-好友与通讯录",
        "pages/friend/remark" to "IM-好友与通讯录",
        "pages/friend/phone" to "IM-好友与通讯录",
        "pages/friend/phone/contacts" to "IM-好友与通讯录",
        "pages/friend/scan" to "IM-好友与通讯录",
        "pages/contacts/new-friends" to "IM-好友与通讯录",
        "pages/contacts/group-chats" to "IM-好友与通讯录",
        "pages/group/create" to "IM-群组",
        "pages/group/face-to-face" to "IM-群组",
        "pages/group/rename" to "IM-群组",
        "pages/group/announcement/edit" to "IM-群组",
        "pages/group/announcement/detail" to "IM-群组",
        "pages/group/admins" to "IM-群组",
        "pages/group/member-profile" to "IM-群组",
        "pages/tasks" to "任务与扩展",
        "pages/todo/detail" to "任务与扩展",
        "pages/task/detail" to "任务与扩展",
        "pages/teams" to "任务与扩展",
        "pages/team/detail" to "任务与扩展",
        "pages/memory" to "任务与扩展",
        "pages/debug" to "调试工具",
        "pages/debug/route-preview" to "调试工具",
    )

    // Collect the String route constants declared on RoutePath via reflection.
    val routeFromPath = RoutePath::class.java.declaredFields
        .asSequence()
        .filter { field -> field.type == String::class.java }
        .mapNotNull { field -> runCatching { field.get(null) as? String }.getOrNull() }
        .filter { route -> route.startsWith("pages/") && route != "pages/recharge" }
        .map { route ->
            DebugRouteOption(
                route = route,
                label = labelMap[route] ?: "未标注页面",
                category = categoryMap[route] ?: "任务与扩展"
            )
        }
        .toList()

    // Hand-written routes carrying path segments or query parameters. Reflection only yields the
    // bare constants, and these examples show how parameterised routes are typed. All of them
    // share the "参数示例" category, so they appear as the last group.
    val extraOptions = listOf(
        DebugRouteOption(
            route = "pages/login/verify/phone/13800138000",
            label = "验证码确认页（手机号示例）",
            category = "参数示例"
        ),
        DebugRouteOption(
            route = "pages/chat/debug_chat/lobster/DebugChat?rawConversationId=debug_chat",
            label = "聊天页（示例参数）",
            category = "参数示例"
        ),
        DebugRouteOption(
            route = "pages/friend/detail/debug_user",
            label = "好友详情页（示例参数）",
            category = "参数示例"
        ),
        DebugRouteOption(
            route = "pages/group/member-profile/debug_group/debug_user",
            label = "群成员资料页（示例参数）",
            category = "参数示例"
        ),
        DebugRouteOption(
            route = "pages/chat/search/debug_chat?conversationType=lobster&conversationTitle=DebugChat&rawConversationId=debug_chat&entry=chat",
            label = "聊天记录搜索页（示例参数）",
            category = "参数示例"
        )
    )

    // The pipeline order matters. Trimming happens before the blank filter and before
    // deduplication, so routes that differ only in surrounding spaces collapse. distinctBy keeps
    // the first occurrence, so a reflected route wins over an identical extra. Within a group,
    // sortedBy is plain string order, giving "pages/chat", "pages/chat/forward-record",
    // "pages/chat/search".
    return (routeFromPath + extraOptions)
        .map { item -> item.copy(route = item.route.trim()) }
        .filter { item -> item.route.isNotBlank() }
        .distinctBy { item -> item.route }
        .groupBy { item -> item.category }
        .mapValues { item -> item.value.sortedBy { route -> route.route } }
        .let { groups ->
            val ordered = groupOrder.mapNotNull { title ->
                groups[title]
                    ?.takeIf { options -> options.isNotEmpty() }
                    ?.let { options -> DebugRouteGroup(title = title, options = options) }
            }
            // Categories not named in groupOrder are appended in sorted order instead of being
            // dropped, so a new category value still shows up on screen.
            val extras = groups.keys
                .filterNot { title -> title in groupOrder }
                .sorted()
                .mapNotNull { title ->
                    groups[title]
                        ?.takeIf { options -> options.isNotEmpty() }
                        ?.let { options -> DebugRouteGroup(title = title, options = options) }
                }
            // The listed groups come first in groupOrder sequence, then any unlisted groups.
            // Titles with no routes produce no card.
            ordered + extras
        }
}
