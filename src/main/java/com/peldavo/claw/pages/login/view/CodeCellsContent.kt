/*
 * Sizes a fixed number of code cells from a shared design spec, shrinking them all by one factor
 * when the parent is too narrow, and fills each cell from the view model's current code string. A
 * transparent number-keyboard text field is laid out after the cells, so keystrokes go to it while
 * the cells show the digits. Its edits go through CodeFieldTextChangeHandler together with the
 * shared field value. Focus and placement of that field are written back into the caller's
 * MutableState holders, and the focused flag decides which cell is outlined.
 */
package com.peldavo.claw.pages.login.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.pages.login.viewmodel.VerifyCodeViewModel

/**
 * Row of OTP cells scaled down to fit the available width, with an invisible
 * text field of the same height that captures the typed code.
 */
@Composable
fun BoxWithConstraintsScope.CodeCellsContent(
    codeLength: Int,
    focusRequester: FocusRequester,
    viewModel: VerifyCodeViewModel,
    isCodeInputFocused: MutableState<Boolean>,
    codeFieldValue: MutableState<TextFieldValue>,
    isCodeInputPlaced: MutableState<Boolean>,
    identifier: String,
    method: String,
    inviteCode: String,
    groupId: String,
) {
    val gap = UniClawDesignSpec.Spacing.otpGap
    // Natural width of the row is codeLength cells plus codeLength - 1 gaps; for example, six 48dp
    // cells with 8dp gaps give 328dp.
    val standardTotalW = UniClawDesignSpec.Size.otpCellWidth * codeLength + gap * (codeLength - 1)
    // Dividing two Dp values gives a plain Float, and capping it at 1 means cells only shrink and
    // never grow; with a 300dp parent and the 328dp example, factor is about 0.915, so each cell
    // becomes roughly 43.9dp wide.
    val factor = (maxWidth / standardTotalW).coerceAtMost(1f)
    val actualCellW = UniClawDesignSpec.Size.otpCellWidth * factor
    val actualCellH = UniClawDesignSpec.Size.otpCellHeight * factor
    val actualGap = gap * factor

    Row(
        modifier = Modifier
            .align(Alignment.Center)
            .wrapContentWidth(Alignment.CenterHorizontally)
            .height(actualCellH),
        horizontalArrangement = Arrangement.spacedBy(actualGap, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Cells past the typed length get an empty string from getOrNull, so a partial code leaves
        // the trailing cells blank.
        repeat(codeLength) { i ->
            val ch = viewModel.code.getOrNull(i)?.toString().orEmpty()
            Box(
                modifier = Modifier
                    .width(actualCellW)
                    .height(actualCellH)
                    .background(
                        UniClawDesignSpec.Colors.bgSurface,
                        RoundedCornerShape(UniClawDesignSpec.Radius.otp),
                    )
                    .border(
                        1.dp,
                        if (isCodeInputFocused.value &&
                            viewModel.code.length < codeLength &&
                            i == viewModel.code.length
                        ) {
                            // Only the cell at index code.length is outlined, marking where the
                            // next digit lands; once the code is full or the field loses focus, no
                            // cell is outlined.
                            UniClawDesignSpec.Colors.brandGreen
                        } else {
                            // Using the fill colour as the border makes the outline invisible.
                            UniClawDesignSpec.Colors.bgSurface
                        },
                        RoundedCornerShape(UniClawDesignSpec.Radius.otp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = ch,
                    color = UniClawDesignSpec.Colors.textPrimary,
                    style = UniClawDesignSpec.Type.otp,
                )
            }
        }
    }

    // Transparent text and cursor make the field invisible, and its height matches the scaled
    // cells; the remembered callbacks keep one instance across recompositions while writing
    // placement and focus into the shared states.
    BasicTextField(
        value = codeFieldValue.value,
        onValueChange = CodeFieldTextChangeHandler(
            codeLength,
            viewModel,
            identifier,
            method,
            inviteCode,
            groupId,
            codeFieldValue,
        ),
        readOnly = false,
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        modifier = Modifier
            .fillMaxWidth()
            .height(actualCellH)
            .focusRequester(focusRequester)
            .onGloballyPositioned(remember { CodeInputPlacedCallback(isCodeInputPlaced) })
            .onFocusChanged(remember { CodeInputFocusCallback(isCodeInputFocused) }),
    )
}
