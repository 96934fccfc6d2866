/*
 * Turns epoch-millisecond timestamps into short, locale-aware labels for conversation lists, chat
 * bubbles and timeline dividers, and turns byte counts into B/KB/MB/GB strings. Each time method
 * compares the timestamp's calendar day and year with the device clock and picks the first
 * matching bucket: today, yesterday, this week, this year or older. It then renders that bucket
 * through formatBySkeleton, which asks the platform for the best pattern for the default locale.
 * Labels depend on the clock and locale at call time, so the same timestamp gives different text
 * as days pass.
 */
package com.peldavo.claw.common.util

import android.text.format.DateFormat
import com.peldavo.claw.R
import com.peldavo.claw.common.i18n.L10n
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 时间格式化工具类
 */
object TimeFormatter {

    /**
     * 格式化消息时间
     * 今天：11:20
     * 昨天：昨天
     * 本周：周一/周二/...
     * 本年：12-25
     * 跨年：2024-12-25
     */
    fun formatConversationTime(timestamp: Long): String {
        // Zero or negative timestamps show the just-now label instead of a 1970 date.
        if (timestamp <= 0) return L10n.text(R.string.common_time_just_now)

        val messageTime = Date(timestamp)
        val now = Calendar.getInstance()
        val messageCal = Calendar.getInstance().apply { this.timeInMillis = timestamp }

        // 是否是同一年
        val isSameYear = now.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR)
        // 是否是同一天
        val isSameDay = now.get(Calendar.DAY_OF_YEAR) == messageCal.get(Calendar.DAY_OF_YEAR)

        return when {
            // 今天
            isSameYear && isSameDay -> {
                val diff = System.currentTimeMillis() - timestamp
                // Within 300000 ms (five minutes) today the label is just-now; a timestamp later
                // than the clock gives a negative diff and also lands here.
                if (diff <= 5 * 60 * 1000L) {
                    L10n.text(R.string.common_time_just_now)
                } else {
                    formatBySkeleton(messageTime, "Hm", "HH:mm")
                }
            }

            // 昨天
            run {
                // Rolling a fresh calendar back one day handles year boundaries, so a message on
                // 31 December matches yesterday when today is 1 January.
                val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
                messageCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
                    messageCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
            } -> L10n.text(R.string.common_time_yesterday)

            // 本周内
            run {
                // Whole days by integer division: a message two calendar days back but only 30
                // hours old gives 1, misses the 2..6 range and falls through to the month-day
                // form.
                val daysDiff = (now.timeInMillis - timestamp) / (24 * 60 * 60 * 1000L)
                daysDiff in 2L..6L && isSameYear
            } -> {
                // The full weekday name is localized by the pattern lookup, not by a string
                // resource.
                formatBySkeleton(messageTime, "EEEE", "EEEE")
            }

            // 本年
            isSameYear -> {
                formatBySkeleton(messageTime, "MMMd", "MM-dd")
            }

            // 跨年
            else -> {
                // Only reached when the year differs, so the year is added to the date.
                formatBySkeleton(messageTime, "yMd", "yyyy-MM-dd")
            }
        }
    }

    /**
     * 格式化聊天页面时间（简洁风格）
     * 今天：11:20
     * 昨天：昨天 11:20
     * 其他：12-25 11:20
     */
    fun formatChatTime(timestamp: Long): String {
        // Returns an empty string rather than a label, so callers can hide the time entirely.
        if (timestamp <= 0) return ""

        val now = Calendar.getInstance()
        val messageCal = Calendar.getInstance().apply { this.timeInMillis = timestamp }
        val messageTime = Date(timestamp)

        return when {
            // 今天
            isSameDay(now, messageCal) -> {
                formatBySkeleton(messageTime, "Hm", "HH:mm")
            }

            // 昨天
            run {
                val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
                isSameDay(yesterday, messageCal)
            } -> {
                // The yesterday resource takes the formatted hour and minute as its format
                // argument.
                L10n.text(
                    R.string.common_time_yesterday_with_time_format,
                    formatBySkeleton(messageTime, "Hm", "HH:mm")
                )
            }

            // 其他
            else -> {
                formatBySkeleton(messageTime, "MdHm", "MM-dd HH:mm")
            }
        }
    }

    /**
     * 格式化消息流中的分割时间线。
     * 沿用系统 locale 的日期习惯。
     */
    fun formatChatTimelineTime(timestamp: Long): String {
        // Unlike formatChatTime, this adds the year for messages from other years.
        if (timestamp <= 0L) return ""

        val now = Calendar.getInstance()
        val messageCal = Calendar.getInstance().apply { this.timeInMillis = timestamp }
        val messageTime = Date(timestamp)

        return when {
            isSameDay(now, messageCal) -> formatBySkeleton(messageTime, "Hm", "HH:mm")

            run {
                val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
                isSameDay(yesterday, messageCal)
            } -> L10n.text(
                R.string.common_time_yesterday_with_time_format,
                formatBySkeleton(messageTime, "Hm", "HH:mm")
            )

            now.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR) -> {
                formatBySkeleton(messageTime, "MdHm", "MM-dd HH:mm")
            }

            else -> formatBySkeleton(messageTime, "yMdHm", "yyyy-MM-dd HH:mm")
        }
    }

    /**
     * 格式化文件大小
     */
    fun formatFileSize(bytes: Long): String {
        // Uses 1024 steps: 1536 bytes gives 1.5KB and 1073741824 gives 1.00GB. String.format
        // without a locale uses the default one, so the decimal separator may be a comma.
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1024 -> String.format("%.1fKB", bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> String.format("%.1fMB", bytes / (1024.0 * 1024))
            else -> String.format("%.2fGB", bytes / (1024.0 * 1024 * 1024))
        }
    }

    /**
     * Both fields are read in each calendar's own time zone; callers here always use the default
     * zone.
     */
    private fun isSameDay(cal1: Calendar, cal2: Calendar): Boolean {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
            cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }

    // 按当前 locale 取最佳日期模式，取不到时使用回退模式
    private fun formatBySkeleton(date: Date, skeleton: String, fallbackPattern: String): String {
        val locale = Locale.getDefault()
        // Any exception from the platform lookup is caught, and the fixed pattern is used.
        val pattern = runCatching {
            DateFormat.getBestDateTimePattern(locale, skeleton)
        }.getOrElse {
            fallbackPattern
        }
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between callers.
        return SimpleDateFormat(pattern, locale).format(date)
    }
}
