/*
 * Builds the evidence step of a report flow in Compose. The user must pick chat messages as
 * evidence and may attach up to nine images and a description before submitting. The view model
 * loads chat evidence on entry. Selection results arrive through ReportChatEvidenceSelectionStore,
 * which this screen observes, applies to the view model and then consumes. Images and description
 * live in saveable state on the screen, and click handlers are built by calls such as
 * SubmitReportAction that receive that state along with the view model. When the view model
 * reports a successful submit, the screen toasts its message and navigates back.
 */
package com.peldavo.claw.pages.compliance.view

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.image.ImagePicker
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.compliance.viewmodel.ReportEvidenceViewModel
import com.peldavo.claw.pages.conversationlist.model.ConversationType

/**
 * Shown only as the denominator of the counter under the description field, so 45 typed characters
 * read "45/200".
 */
internal const val MAX_REPORT_DESC_COUNT = 200
/**
 * Caps the image list: appendImages trims new picks to the free slots, and the add tile is hidden
 * once this many images are attached.
 */
internal const val MAX_REPORT_IMAGE_COUNT = 9

/**
 * Reads the current list from the state holder; writeImageUris replaces it as a whole value, which
 * Compose sees as a state change.
 */
internal fun readImageUris(imageUris: MutableState<List<String>>): List<String> = imageUris.value

internal fun writeImageUris(imageUris: MutableState<List<String>>, value: List<String>) {
    imageUris.value = value
}

/**
 * Same pairing for the description text: reading returns the holder's value, and writing assigns a
 * new string so anything reading it recomposes.
 */
internal fun readDescription(description: MutableState<String>): String = description.value

internal fun writeDescription(description: MutableState<String>, value: String) {
    description.value = value
}

/**
 * Takes the conversation identity and title as strings. conversationType is parsed once into
 * ConversationType, and that parsed value goes to the load and submit calls, while the raw string
 * goes to the chat-selection action. selectedReason is passed through unchanged to the submit
 * action.
 */
@Composable
fun ReportEvidenceScreen(
    conversationId: String,
    conversationType: String,
    conversationTitle: String,
    selectedReason: String,
    viewModel: ReportEvidenceViewModel = viewModel()
) {
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // rememberSaveable keeps the typed description across configuration changes such as rotation.
    val description = rememberSaveable(init = ReportEvidenceDescriptionState)
    // Holds image URI strings in insertion order; appendImages builds a new list with +, so each
    // add is a new value that recomposes the thumbnails.
    val imageUris = rememberSaveable { mutableStateOf(emptyList<String>()) }
    val imageLimitReachedText = stringResource(R.string.pages_report_evidence_max_images)
    val defaultChatTitle = stringResource(R.string.pages_chat_default_title)
    // Keyed on the raw string, so ConversationType.from runs again only when the argument changes.
    val conversationTypeValue = remember(conversationType) { ConversationType.from(conversationType) }
    // Stays null until the store emits; updatedAt on each emitted result is what the effect below
    // keys on.
    val chatEvidenceResult by ReportChatEvidenceSelectionStore.observe().collectAsState(initial = null)

    // Restarts whenever a result with a new updatedAt arrives or the conversation changes; a null
    // result exits at once.
    LaunchedEffect(chatEvidenceResult?.updatedAt, conversationId) {
        val result = chatEvidenceResult ?: return@LaunchedEffect
        // Results for another conversation are ignored and not consumed. The comparison ignores
        // case, so "AbC" matches "abc".
        if (!result.conversationId.equals(conversationId, ignoreCase = true)) {
            return@LaunchedEffect
        }
        // The selected IDs are applied before consume is called for this conversation, so the view
        // model has the selection first.
        viewModel.applySelectedChatEvidence(result.selectedMessageIds)
        ReportChatEvidenceSelectionStore.consume(conversationId)
    }

    // Adds picked images without duplicates, up to MAX_REPORT_IMAGE_COUNT
    fun appendImages(pickedUris: List<String>) {
        // After trimming, blank entries are dropped. Each pick is checked against the list as it
        // stands at call time, so images already attached are skipped.
        val normalized = pickedUris
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { pickedUri -> pickedUri !in imageUris.value }
            .toList()
        if (normalized.isEmpty()) {
            return
        }
        // Free slots, floored at zero. With 7 attached and 4 new picks, remaining is 2, the first
        // 2 picks are kept and the toast below fires. With 9 attached, remaining is 0, the toast
        // fires and nothing is added.
        val remaining = (MAX_REPORT_IMAGE_COUNT - imageUris.value.size).coerceAtLeast(0)
        if (remaining <= 0) {
            UniClawToast.show(context, imageLimitReachedText, 0)
            return
        }
        val accepted = normalized.take(remaining)
        imageUris.value = imageUris.value + accepted
        // The toast fires only when the limit cut off some picks, not when all of them fit.
        if (accepted.size < normalized.size) {
            UniClawToast.show(context, imageLimitReachedText, 0)
        }
    }

    // Opens the system content picker for multiple items; the callback turns each returned Uri
    // into a string and passes the batch to appendImages.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) {
            // An empty result, as when the picker is dismissed, leaves the list unchanged.
            return@rememberLauncherForActivityResult
        }
        // Each URI is first passed to ImagePicker.persistImageUriToCache. If that throws,
        // runCatching falls back to the original URI string, so one failed copy does not drop the
        // image.
        val normalizedUris = uris.map { uri ->
            runCatching {
                ImagePicker.persistImageUriToCache(context, uri).toString()
            }.getOrElse {
                uri.toString()
            }
        }
        appendImages(normalizedUris)
    }

    // Loads chat evidence on entry, and again only if the conversation id or the parsed type
    // changes.
    LaunchedEffect(conversationId, conversationTypeValue) {
        viewModel.loadChatEvidence(conversationId, conversationTypeValue)
    }

    // The effect is entered only while submitSuccess is true, and it is keyed on that flag.
    if (viewModel.submitSuccess) {
        LaunchedEffect(viewModel.submitSuccess) {
            UniClawToast.show(context, viewModel.submitMessage, 0)
            // Shows submitMessage, then calls RouterManager.back three times in a row;
            // consumeSubmitSuccess runs last, after the navigation calls.
            repeat(3) {
                RouterManager.back()
            }
            viewModel.consumeSubmitSuccess()
        }
    }

    // Submit needs at least one selected chat message and no request in flight; images and
    // description are optional.
    val submitEnabled = viewModel.selectedChatEvidenceIds.isNotEmpty() && !viewModel.submitting

    PageWrapper(viewModel = viewModel) {
        // imePadding lifts the column above the soft keyboard, so the description field and submit
        // button stay reachable while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ReportPageBackground)
                .imePadding()
        ) {
            ReportPageTopBar(title = stringResource(R.string.pages_report_evidence_title))
            // weight(1f) gives the scrollable middle all space left after the top bar and the
            // button, so the button stays pinned at the bottom while the cards scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
            ) {
                // The chat row shows the count of message IDs the view model holds as selected.
                // The image callbacks work on the same saveable imageUris state that appendImages
                // fills.
                EvidenceMainCard(
                    chatEvidenceCount = viewModel.selectedChatEvidenceIds.size,
                    onOpenChatEvidence = OpenEvidenceChatSelection(
                        conversationId,
                        viewModel,
                        conversationType,
                        conversationTitle,
                        defaultChatTitle
                    ),
                    onAddImage = ImagePickClickAction(context, imageLimitReachedText, imagePickerLauncher, imageUris),
                    imageUris = imageUris.value,
                    onRemoveImage = RemoveImageAction(imageUris)
                )
                ComplaintDescriptionCard(
                    description = description.value,
                    onDescriptionChange = DescriptionChangeAction(description)
                )
            }
            // The submit action receives the description and imageUris holders themselves rather
            // than their current values.
            SubmitReportButton(
                enabled = submitEnabled,
                submitting = viewModel.submitting,
                onClick = SubmitReportAction(
                    viewModel,
                    conversationId,
                    conversationTypeValue,
                    selectedReason,
                    description,
                    imageUris
                )
            )
        }
    }
}

/**
 * Card that stacks the required chat-evidence row above the optional horizontal image strip.
 */
@Composable
private fun EvidenceMainCard(
    chatEvidenceCount: Int,
    onOpenChatEvidence: () -> Unit,
    onAddImage: () -> Unit,
    imageUris: List<String>,
    onRemoveImage: (String) -> Unit
) {
    // Padding comes before background, so the white rounded card is inset from the screen edges
    // rather than filling them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = pageHorizontalPadding,
                top = 16.dp,
                end = pageHorizontalPadding
            )
            .background(Color.White, ReportCardShape)
    ) {
        RequiredChatEvidenceRow(
            count = chatEvidenceCount,
            onClick = onOpenChatEvidence
        )
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp),
            thickness = 0.5.dp,
            color = ReportCardDivider
        )
        // The fixed 156dp height leaves room for the title and one row of 100dp tiles inside the
        // 12dp vertical padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(156.dp)
                .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp)
        ) {
            Text(
                text = stringResource(R.string.pages_report_evidence_images_optional_title),
                color = ReportTextPrimary,
                style = TextStyle(
                    fontSize = getDpText(16),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(24),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The add tile is shown first and only below the limit, so it disappears at 9
                // images.
                if (imageUris.size < MAX_REPORT_IMAGE_COUNT) {
                    AddImageTile(onClick = onAddImage)
                }
                // Thumbnails follow the list's order. Each remove callback captures its own URI
                // string, so removal works by value.
                imageUris.forEach { imageUri ->
                    EvidenceThumbnail(
                        uri = imageUri,
                        onRemove = { onRemoveImage(imageUri) }
                    )
                }
            }
        }
    }
}

/**
 * The whole 68dp row is one click target. The count is rendered through a formatted string
 * resource.
 */
@Composable
private fun RequiredChatEvidenceRow(count: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(68.dp)
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = stringResource(R.string.pages_report_evidence_chat_required_title),
                color = ReportTextPrimary,
                style = TextStyle(
                    fontSize = getDpText(16),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(24),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            Text(
                text = stringResource(R.string.pages_report_evidence_chat_required_subtitle),
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(18),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                color = ReportTextSecondary,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.pages_report_evidence_chat_count_format, count),
                color = ReportTextPrimary,
                style = TextStyle(
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            // The arrow is decorative, so contentDescription is null.
            Icon(
                painter = painterResource(id = R.drawable.uniclaw_secondary_arrow_right_icon),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(16.dp),
                tint = ReportArrowColor
            )
        }
    }
}

@Composable
private fun AddImageTile(onClick: () -> Unit) {
    // Clip comes before background and border so both follow ReportRowShape. The 100dp size
    // matches a thumbnail, so the strip lines up.
    Box(
        modifier = Modifier
            .size(100.dp)
            .clip(ReportRowShape)
            .background(ReportPageBackground)
            .border(0.5.dp, ReportDivider, ReportRowShape)
            .uniclawClickable(onClick = onClick, shape = ReportRowShape),
        contentAlignment = Alignment.Center
    ) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it.
        Icon(
            painter = painterResource(id = R.drawable.pages_report_evidence_add_plus),
            contentDescription = stringResource(R.string.pages_report_evidence_add_image),
            modifier = Modifier.size(32.dp),
            tint = androidx.compose.ui.graphics.Color.Unspecified
        )
    }
}

/**
 * Fixed-height card holding a title, a text field that fills the middle, and a character counter.
 */
@Composable
private fun ComplaintDescriptionCard(
    description: String,
    onDescriptionChange: (String) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = pageHorizontalPadding,
                top = 16.dp,
                end = pageHorizontalPadding
            )
            .height(120.dp)
            .background(Color.White, ReportCardShape)
            .padding(horizontal = 18.dp, vertical = 8.dp)
    ) {
        Text(
            text = stringResource(R.string.pages_report_evidence_desc_optional_title),
            color = ReportTextPrimary,
            style = TextStyle(
                fontSize = getDpText(16),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(24),
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        // weight(1f) lets the text box take whatever is left of the 120dp card after the title and
        // counter.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            BasicTextField(
                value = description,
                onValueChange = onDescriptionChange,
                modifier = Modifier.fillMaxSize(),
                textStyle = TextStyle(
                    color = ReportTextPrimary,
                    fontSize = getDpText(12),
                    lineHeight = getDpText(18),
                    fontWeight = FontWeight.W400,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                ),
                decorationBox = { innerTextField ->
                    if (description.isBlank()) {
                        // The placeholder draws only while the text is blank, which includes
                        // whitespace-only input. innerTextField is drawn after it, so typed text
                        // and the cursor sit on top.
                        Text(
                            text = stringResource(R.string.pages_report_evidence_desc_placeholder),
                            color = ReportTextPlaceholder,
                            style = TextStyle(
                                fontSize = getDpText(12),
                                fontWeight = FontWeight.W400,
                                lineHeight = getDpText(18),
                                platformStyle = PlatformTextStyle(includeFontPadding = false)
                            )
                        )
                    }
                    innerTextField()
                }
            )
        }
        // String.length counts UTF-16 chars, so an emoji stored as a surrogate pair adds 2 to the
        // count.
        Text(
            text = "${description.length}/$MAX_REPORT_DESC_COUNT",
            style = TextStyle(
                fontSize = getDpText(12),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(18),
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            ),
            color = ReportTextPlaceholder,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp),
            textAlign = TextAlign.End
        )
    }
}

/**
 * The label switches to the submitting text while a request is in flight; enabled comes from
 * submitEnabled.
 */
@Composable
private fun SubmitReportButton(
    enabled: Boolean,
    submitting: Boolean,
    onClick: () -> Unit
) {
    // navigationBarsPadding keeps the button above the system navigation bar before the extra 20dp
    // bottom padding is applied.
    UniClawActionButton(
        text = if (submitting) {
            stringResource(R.string.pages_report_evidence_submitting)
        } else {
            stringResource(R.string.pages_report_evidence_submit)
        },
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                start = pageHorizontalPadding,
                top = 12.dp,
                end = pageHorizontalPadding,
                bottom = 20.dp
            ),
        enabled = enabled
    )
}

/**
 * Square 100dp tile that shows one attached image with a small remove control in the top-right
 * corner.
 */
@Composable
private fun EvidenceThumbnail(uri: String, onRemove: () -> Unit) {
    Box(
        modifier = Modifier
            .size(100.dp)
            .clip(ReportRowShape)
            .background(ReportPageBackground)
            .border(0.5.dp, ReportDivider, ReportRowShape),
        contentAlignment = Alignment.TopStart
    ) {
        // Coil loads straight from the URI string, including the cached copies made by the picker
        // callback. Crop fills the square by trimming the edges of non-square images.
        AsyncImage(
            model = uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // An 18dp translucent circle is drawn after AsyncImage, so it sits on top of the image and
        // receives the remove tap.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(18.dp)
                .clip(androidx.compose.foundation.shape.CircleShape)
                .background(androidx.compose.ui.graphics.Color(0xAA000000))
                .uniclawClickable(shape = androidx.compose.foundation.shape.CircleShape, onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "×",
                color = androidx.compose.ui.graphics.Color.White,
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W700,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
    }
}
