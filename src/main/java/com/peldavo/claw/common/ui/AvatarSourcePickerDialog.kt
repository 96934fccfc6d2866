/*
 * Shows a bottom menu for choosing an avatar source (camera or album) inside a full-screen Compose
 * dialog over a translucent scrim. The caller supplies three callbacks, and the text defaults come
 * from string resources. The screen is stacked in layers: a scrim, a full-size box that swallows
 * taps, and a bottom-aligned column holding the rounded option card and a separate cancel pill.
 * Only the cancel pill and the dialog's dismiss request call onDismiss. The two option rows call
 * their callbacks directly, so the caller must close the dialog after handling a choice.
 */
package com.peldavo.claw.common.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.peldavo.claw.R
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.dpText
import com.peldavo.claw.common.ui.theme.uniclawClickable

/**
 * 头像来源底部菜单（拍照 / 相册）。
 * 遮罩层底部：菜单主区 + 独立取消，扁平浮层（无额外阴影）。
 */
@Composable
fun AvatarSourcePickerDialog(
    onDismiss: () -> Unit,
    onTakePhoto: () -> Unit,
    onPickFromAlbum: () -> Unit,
    cameraText: String = stringResource(id = R.string.pages_profile_avatar_pick_camera),
    albumText: String = stringResource(id = R.string.pages_profile_avatar_pick_album),
    cancelText: String = stringResource(id = R.string.common_action_cancel),
) {
    // Remembered so the same source is kept across recompositions; it feeds the tap-swallowing
    // layer's clickable, which shows no indication.
    val interactionSource = remember { MutableInteractionSource() }
    // Shared by clip, background and border so the card's fill, hairline stroke and child ripples
    // all follow one 16dp outline.
    val menuShape = RoundedCornerShape(16.dp)

    // Outside taps never dismiss, but back still reaches onDismissRequest by the DialogProperties
    // default. usePlatformDefaultWidth=false lets the content span the whole window, and
    // decorFitsSystemWindows=false lets it draw behind the system bars.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // A translucent black scrim covering the whole dialog window; its content is laid out from
        // the top-left unless a child sets its own alignment.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x33000000)),
            contentAlignment = Alignment.TopStart,
        ) {
            // 遮罩区域吞掉点击，不关闭弹窗
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {},
                    ),
            )
            // Declared after the tap-swallowing box, so it is drawn above it and receives taps
            // first. Padding comes before widthIn, so the 335dp cap applies inside the margins.
            // For example, on a 400dp-wide screen, 360dp remains after padding, which is capped to
            // 335dp.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = 20.dp, end = 20.dp, bottom = 20.dp)
                    .widthIn(max = 335.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The clip keeps each row's square background and ripple inside the rounded
                // corners of the card.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(menuShape)
                        .background(UniClawDesignSpec.Colors.bgSurface, menuShape)
                        .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, menuShape),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Choosing an option leaves the dialog open until the caller hides it.
                    SourceRow(text = cameraText, onClick = onTakePhoto)
                    HorizontalDivider(
                        color = UniClawPageStyle.cardItemDivider,
                        thickness = UniClawPageStyle.hairlineThickness,
                    )
                    SourceRow(text = albumText, onClick = onPickFromAlbum)
                }
                // A separate cancel pill sits 16dp below the card, with the same 56dp height as a
                // row and a larger 20dp corner radius.
                Box(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(
                            UniClawDesignSpec.Colors.bgSurface,
                            RoundedCornerShape(20.dp),
                        )
                        .border(
                            width = UniClawPageStyle.hairlineThickness,
                            color = UniClawPageStyle.cardStroke,
                            shape = RoundedCornerShape(20.dp),
                        )
                        .uniclawClickable(
                            shape = RoundedCornerShape(20.dp),
                            onClick = onDismiss,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Font padding is turned off so that the 24 lineHeight alone sets the vertical
                    // size of the text inside the centred box.
                    Text(
                        text = cancelText,
                        color = UniClawDesignSpec.Colors.textPrimary,
                        style = TextStyle(
                            fontSize = 16.dpText,
                            fontWeight = FontWeight.W400,
                            lineHeight = 24.dpText,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
private fun SourceRow(text: String, onClick: () -> Unit) {
    // Uses the same 16dp radius as the outer card, so the click shape passed to uniclawClickable
    // matches it.
    val rowShape = RoundedCornerShape(16.dp)
    // Fills the row with the surface colour so that each row is opaque on its own and the divider
    // between the rows stays visible.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(UniClawDesignSpec.Colors.bgSurface)
            .uniclawClickable(
                shape = rowShape,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Row labels are smaller and heavier than the cancel label (14 vs 16, W500 vs W400), and
        // font padding is again off.
        Text(
            text = text,
            color = UniClawDesignSpec.Colors.textPrimary,
            style = TextStyle(
                fontSize = 14.dpText,
                fontWeight = FontWeight.W500,
                lineHeight = 22.dpText,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            textAlign = TextAlign.Center,
        )
    }
}
