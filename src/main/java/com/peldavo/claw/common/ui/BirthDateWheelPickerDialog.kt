/*
 * Shows a bottom-anchored dialog where the user picks a calendar date between minDate and maxDate
 * on three native NumberPicker wheels for year, month and day. On confirm it reports the date as
 * epoch milliseconds at the start of that day in the system time zone. The dialog holds the
 * selected year, month and day as Compose state. Every wheel change goes through clampDate, which
 * pulls the combination back inside the bounds and onto a real date, and the month and day wheel
 * ranges are recomputed from the current selection on each recomposition. DateWheelColumn hosts
 * each NumberPicker in an AndroidView and rebinds its range, labels and listener through
 * bindDateWheelData on every update.
 */
package com.peldavo.claw.common.ui

import android.os.Build
import android.widget.NumberPicker
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.uniclawClickable
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * minDate must not be after maxDate, because clampDate and its helpers pass their years, months
 * and days to coerceIn, which throws when the lower bound exceeds the upper one. onConfirm
 * receives a millisecond value, while onDismiss is called by Cancel and by the dialog's own
 * dismiss requests.
 */
@Composable
fun BirthDateWheelPickerDialog(
    initialMillis: Long,
    minDate: LocalDate = LocalDate.of(1900, 1, 1),
    maxDate: LocalDate = LocalDate.now(),
    titleText: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (Long) -> Unit,
) {
    // The same remembered zone is used to turn initialMillis into a date and to turn the chosen
    // date back into millis, so a confirmed value read back in gives the same calendar day.
    val zoneId = remember { ZoneId.systemDefault() }
    // If the conversion throws, maxDate is used instead. The result is then clamped, so with the
    // default bounds a time before the start of the year 1900 opens the wheels on that January
    // 1st.
    val initialDate = remember(initialMillis, minDate, maxDate) {
        val raw = runCatching {
            Instant.ofEpochMilli(initialMillis).atZone(zoneId).toLocalDate()
        }.getOrElse { maxDate }
        clampDate(
            year = raw.year,
            month = raw.monthValue,
            day = raw.dayOfMonth,
            minDate = minDate,
            maxDate = maxDate,
        )
    }
    // Keyed on initialDate, so new initial millis or new bounds reset all three wheels instead of
    // keeping a stale selection.
    var selectedYear by remember(initialDate) { mutableIntStateOf(initialDate.year) }
    var selectedMonth by remember(initialDate) { mutableIntStateOf(initialDate.monthValue) }
    var selectedDay by remember(initialDate) { mutableIntStateOf(initialDate.dayOfMonth) }

    // Tapping outside does not close the dialog, so it is closed by Cancel, Confirm's caller or a
    // platform dismiss request such as back. Turning off the platform default width lets the
    // full-size Box below cover the window so the card can sit at the bottom.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Transparent),
            contentAlignment = Alignment.TopStart,
        ) {
            // Card pinned to the bottom of the window, inset by 20dp and never wider than 360dp.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(
                        start = 20.dp,
                        end = 20.dp,
                        bottom = 20.dp,
                    )
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .background(UniClawDesignSpec.Colors.bgSurface, RoundedCornerShape(18.dp))
                    .border(
                        width = UniClawPageStyle.hairlineThickness,
                        color = UniClawPageStyle.cardStroke,
                        shape = RoundedCornerShape(18.dp),
                    ),
            ) {
                // Header row; the two fixed 64dp side boxes have equal widths, so the weighted
                // middle box keeps the title centred.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier.width(64.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            text = stringResource(R.string.common_action_cancel),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = getDpText(15),
                                fontWeight = FontWeight.W500,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            modifier = Modifier.uniclawClickable(
                                shape = RoundedCornerShape(10.dp),
                                onClick = onDismiss,
                            ),
                        )
                    }
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A null or blank title falls back to the default picker title resource.
                        Text(
                            text = titleText?.takeIf { it.isNotBlank() }
                                ?: stringResource(R.string.pages_profile_birth_picker_title),
                            color = UniClawDesignSpec.Colors.textPrimary,
                            style = TextStyle(
                                fontSize = getDpText(16),
                                fontWeight = FontWeight.W600,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                    Box(
                        modifier = Modifier.width(64.dp),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // Confirm clamps the state once more before converting it. atStartOfDay in
                        // zoneId gives local midnight of the chosen day, and that instant's millis
                        // are passed to onConfirm.
                        Text(
                            text = stringResource(R.string.common_action_confirm),
                            color = UniClawDesignSpec.Colors.textLink,
                            style = TextStyle(
                                fontSize = getDpText(15),
                                fontWeight = FontWeight.W600,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                            modifier = Modifier.uniclawClickable(
                                shape = RoundedCornerShape(10.dp),
                                onClick = {
                                    val selected = clampDate(
                                        year = selectedYear,
                                        month = selectedMonth,
                                        day = selectedDay,
                                        minDate = minDate,
                                        maxDate = maxDate,
                                    )
                                    onConfirm(
                                        selected.atStartOfDay(zoneId).toInstant().toEpochMilli(),
                                    )
                                },
                            ),
                        )
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Year wheel covers every year from minDate's to maxDate's. Changing the year
                    // re-clamps month and day; for example, if maxDate falls in June of its year
                    // and month 9 is selected, scrolling to that year pulls the month back to 6.
                    DateWheelColumn(
                        value = selectedYear,
                        range = minDate.year..maxDate.year,
                        suffix = stringResource(R.string.pages_profile_birth_picker_year),
                        onValueChange = { nextYear ->
                            val clamped = clampDate(
                                year = nextYear,
                                month = selectedMonth,
                                day = selectedDay,
                                minDate = minDate,
                                maxDate = maxDate,
                            )
                            selectedYear = clamped.year
                            selectedMonth = clamped.monthValue
                            selectedDay = clamped.dayOfMonth
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Recomputed on each recomposition from the current year, so the month wheel
                    // only narrows in the first and last allowed years and offers 1..12 otherwise.
                    val monthRange = monthRangeForYear(
                        year = selectedYear,
                        minDate = minDate,
                        maxDate = maxDate,
                    )
                    // A month change can shorten the day, e.g. day 31 becomes 30 on moving to a
                    // 30-day month.
                    DateWheelColumn(
                        value = selectedMonth,
                        range = monthRange.first..monthRange.second,
                        suffix = stringResource(R.string.pages_profile_birth_picker_month),
                        onValueChange = { nextMonth ->
                            val clamped = clampDate(
                                year = selectedYear,
                                month = nextMonth,
                                day = selectedDay,
                                minDate = minDate,
                                maxDate = maxDate,
                            )
                            selectedYear = clamped.year
                            selectedMonth = clamped.monthValue
                            selectedDay = clamped.dayOfMonth
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Day range follows the month's real length and the bounds; month 2 of a leap
                    // year gives 1..29 unless a bound falls in that month.
                    val dayRange = dayRangeForDate(
                        year = selectedYear,
                        month = selectedMonth,
                        minDate = minDate,
                        maxDate = maxDate,
                    )
                    // A day change stays in the current year and month; clampDate keeps it within
                    // dayRange.
                    DateWheelColumn(
                        value = selectedDay,
                        range = dayRange.first..dayRange.second,
                        suffix = stringResource(R.string.pages_profile_birth_picker_day),
                        onValueChange = { nextDay ->
                            val clamped = clampDate(
                                year = selectedYear,
                                month = selectedMonth,
                                day = nextDay,
                                minDate = minDate,
                                maxDate = maxDate,
                            )
                            selectedYear = clamped.year
                            selectedMonth = clamped.monthValue
                            selectedDay = clamped.dayOfMonth
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Wraps one NumberPicker with a fixed-height box and two overlay lines that mark its centre row.
 * The wheel reports user scrolls through onValueChange, and the caller feeds the resulting state
 * back in as value and range.
 */
@Composable
private fun DateWheelColumn(
    suffix: String,
    value: Int,
    range: IntRange,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The overlay assumes the wheel shows three rows, so each row is a third of the height:
        // 60dp for 180dp.
        val wheelHeight = WheelHeight
        val rowHeight = wheelHeight / 3
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(wheelHeight),
            contentAlignment = Alignment.TopStart,
        ) {
            // factory runs once per picker, but update runs on every recomposition, so a new
            // range, value, suffix or listener closure reaches the existing view through
            // bindDateWheelData.
            AndroidView(
                factory = {
                    NumberPicker(context).apply {
                        // Blocking descendant focus keeps the picker's inner text field from
                        // taking focus or opening the keyboard, so values change only by
                        // scrolling.
                        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
                        // Wrapping is off so scrolling past the last allowed value cannot jump
                        // back to the first one across a bound.
                        wrapSelectorWheel = false
                        applySelectionDividerStyle(this)
                        bindDateWheelData(
                            picker = this,
                            range = range,
                            selectedValue = value,
                            suffix = suffix,
                            onValueChange = onValueChange,
                        )
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { picker ->
                    applySelectionDividerStyle(picker)
                    bindDateWheelData(
                        picker = picker,
                        range = range,
                        selectedValue = value,
                        suffix = suffix,
                        onValueChange = onValueChange,
                    )
                },
            )
            // Lines framing the middle (selected) row of the three visible rows
            HorizontalDivider(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = rowHeight),
                thickness = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardItemDivider,
            )
            // Second line at two row heights, below the middle row; the first sits at one row
            // height above it.
            HorizontalDivider(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = rowHeight * 2),
                thickness = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardItemDivider,
            )
        }
    }
}

/**
 * Total wheel height shared by the picker box and the row height used to place the divider lines.
 */
private val WheelHeight = 180.dp

/**
 * The selectionDividerHeight setter exists only from API 29, so older devices keep the platform
 * divider under the drawn lines.
 */
private fun applySelectionDividerStyle(picker: NumberPicker) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        picker.selectionDividerHeight = 0
    }
}

/**
 * Pushes range, labels and value into the picker without echoing them back as user changes. The
 * listener is detached first and attached last, so only scrolls made after binding call
 * onValueChange.
 */
private fun bindDateWheelData(
    picker: NumberPicker,
    range: IntRange,
    selectedValue: Int,
    suffix: String,
    onValueChange: (Int) -> Unit,
) {
    // A value outside the range is coerced to its nearest end before being shown.
    val effectiveValue = selectedValue.coerceIn(range)
    // One label per value in order, so index 0 maps to range.first; range 3..12 gives ten labels,
    // from 3 to 12 each followed by the suffix.
    val values = Array(range.last - range.first + 1) { index ->
        "${range.first + index}$suffix"
    }
    // Detach the listener so rebinding does not report programmatic changes
    picker.setOnValueChangedListener(null)
    // Labels are cleared before the bounds change, so the old array, which may be shorter or
    // longer, is never paired with the new range. Wrapping is turned off again after the bounds
    // are set.
    if (picker.minValue != range.first || picker.maxValue != range.last) {
        picker.displayedValues = null
        picker.minValue = range.first
        picker.maxValue = range.last
        picker.wrapSelectorWheel = false
    }
    // Labels are set on every bind, even with unchanged bounds, so a changed suffix still shows.
    picker.displayedValues = values
    // When the value is already correct, invalidate forces a redraw so new labels appear without a
    // value change.
    if (picker.value != effectiveValue) {
        picker.value = effectiveValue
    } else {
        picker.invalidate()
    }
    picker.setOnValueChangedListener { _, _, newValue ->
        onValueChange(newValue)
    }
}

/**
 * Clamps in order: year to the bounds' years, then month to the range allowed in that year, then
 * day to the range allowed in that month. Each later range therefore depends on the earlier
 * clamped value. Day 31 in month 2 of a non-leap year comes out as day 28, and a year above
 * maxDate's year becomes that year.
 */
private fun clampDate(
    year: Int,
    month: Int,
    day: Int,
    minDate: LocalDate,
    maxDate: LocalDate,
): LocalDate {
    val safeYear = year.coerceIn(minDate.year, maxDate.year)
    val monthRange = monthRangeForYear(
        year = safeYear,
        minDate = minDate,
        maxDate = maxDate,
    )
    val safeMonth = month.coerceIn(monthRange.first, monthRange.second)
    val dayRange = dayRangeForDate(
        year = safeYear,
        month = safeMonth,
        minDate = minDate,
        maxDate = maxDate,
    )
    val safeDay = day.coerceIn(dayRange.first, dayRange.second)
    // Day was clamped to the month's length, so this LocalDate.of call always receives a day that
    // exists.
    val next = LocalDate.of(safeYear, safeMonth, safeDay)
    // A last check against the bounds returns minDate or maxDate itself when the assembled date
    // still falls outside them.
    return when {
        next.isBefore(minDate) -> minDate
        next.isAfter(maxDate) -> maxDate
        else -> next
    }
}

/**
 * Returns the inclusive first and last month allowed in a year. Only minDate's year starts later
 * than month 1 and only maxDate's year ends before month 12, and a year equal to both narrows at
 * both ends.
 */
private fun monthRangeForYear(
    year: Int,
    minDate: LocalDate,
    maxDate: LocalDate,
): Pair<Int, Int> {
    val start = if (year == minDate.year) minDate.monthValue else 1
    val end = if (year == maxDate.year) maxDate.monthValue else 12
    return start to end
}

/**
 * Returns the inclusive day range for a year and month: the month's real length, cut to minDate's
 * day in minDate's month and to maxDate's day in maxDate's month.
 */
private fun dayRangeForDate(
    year: Int,
    month: Int,
    minDate: LocalDate,
    maxDate: LocalDate,
): Pair<Int, Int> {
    // YearMonth.of rejects months outside 1..12, so callers pass a month already clamped or taken
    // from a month range.
    val monthLength = YearMonth.of(year, month).lengthOfMonth()
    val start = if (year == minDate.year && month == minDate.monthValue) {
        minDate.dayOfMonth
    } else {
        1
    }
    val end = if (year == maxDate.year && month == maxDate.monthValue) {
        maxDate.dayOfMonth
    } else {
        monthLength
    }
    return start to end
}
