package com.peldavo.claw.pages.compliance.view

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.network.api.SystemNotificationItem
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.compliance.viewmodel.SystemNotificationsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 系统通知列表：进入即拉取并标记已读，点击一条进入举报结果详情。
 */
@Composable
fun SystemNotificationsScreen(
    viewModel: SystemNotificationsViewModel = viewModel()
) {
    LaunchedEffect(Unit) {
        viewModel.loadNotifications(markRead = true)
    }

    PageWrapper(viewModel) {
        GroupStyleTopBarPageLayout(title = stringResource(R.string.pages_system_notifications_title)) {
            val items = viewModel.notifications
            if (items.isEmpty()) {
                Text(
                    text = stringResource(R.string.pages_system_notifications_empty),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 48.dp),
                    color = Color(0xFF848484),
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = pageHorizontalPadding, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    items(items, key = { it.id }) { item ->
                        SystemNotificationRow(item = item) {
                            RouterManager.navigate("pages/system/report-result/${Uri.encode(item.id)}")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SystemNotificationRow(item: SystemNotificationItem, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(UniClawPageStyle.cardBackground, shape)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, shape)
            .uniclawClickable(shape = shape, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            painter = painterResource(R.drawable.pages_system_notifications_icon),
            contentDescription = null,
            modifier = Modifier.size(40.dp),
            tint = Color.Unspecified
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.title,
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF191919),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        fontSize = getDpText(15),
                        fontWeight = FontWeight.W600,
                        lineHeight = getDpText(22),
                        platformStyle = PlatformTextStyle(includeFontPadding = false)
                    )
                )
                // An unread notification carries a small red dot after its title.
                if (item.unread) {
                    Box(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(8.dp)
                            .background(Color(0xFFF64141), CircleShape)
                    )
                }
            }
            Text(
                text = stringResource(R.string.pages_system_notifications_result_format, item.resultText),
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFF191919),
                style = TextStyle(
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            Text(
                text = formatSystemNotificationTime(item.createdAt),
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFF848484),
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(18),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}

/**
 * Milliseconds since the epoch as local "yyyy-MM-dd HH:mm"; a missing time (0 or less) shows "--".
 */
internal fun formatSystemNotificationTime(timestampMillis: Long): String {
    if (timestampMillis <= 0L) return "--"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(timestampMillis))
}
