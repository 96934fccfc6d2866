/*
 * Builds the Compose screen where a user picks a feedback type, writes a description and attaches
 * up to nine images before submitting through UserFeedbackViewModel. UserFeedbackScreen owns the
 * form state (type, text, image uris) in saveable state and reads loading, submitting and result
 * flags from the view model. It hands that state to UserFeedbackContent, which lays out the
 * stateless section composables defined below; each of them gets only values and callbacks. Picked
 * images pass from the system picker through a cache copy into the uri list, capped by
 * FeedbackImageLimit. A successful submit shows a toast, navigates back and then tells the model
 * the result was consumed.
 */
package com.peldavo.claw.pages.settings.view

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.image.ImagePicker
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawActionButton
import com.peldavo.claw.common.ui.UniClawSelectionCheck
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.pages.settings.viewmodel.UserFeedbackViewModel

private val FeedbackTypeRowShape = RoundedCornerShape(12.dp)

private val FeedbackCardShape = RoundedCornerShape(16.dp)

private val FeedbackImageShape = RoundedCornerShape(16.dp)

/**
 * Every text style here turns off the platform font padding, so each line's height comes from
 * lineHeight alone and the fixed 50dp and 150dp boxes keep their text placement.
 */
private val FeedbackSectionTitleStyle = TextStyle(
    fontSize = getDpText(16),
    fontWeight = FontWeight.W500,
    letterSpacing = getDpText(0),
    lineHeight = getDpText(24),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private val FeedbackTypeTextStyle = TextStyle(
    fontSize = getDpText(16),
    fontWeight = FontWeight.W400,
    letterSpacing = getDpText(0),
    lineHeight = getDpText(24),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private val FeedbackFieldTitleStyle = TextStyle(
    fontSize = getDpText(16),
    fontWeight = FontWeight.W400,
    letterSpacing = getDpText(0),
    lineHeight = getDpText(24),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private val FeedbackHintStyle = TextStyle(
    fontSize = getDpText(12),
    fontWeight = FontWeight.W400,
    letterSpacing = getDpText(0),
    lineHeight = getDpText(20),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private val FeedbackInputStyle = TextStyle(
    color = UniClawDesignSpec.Colors.textPrimary,
    fontSize = getDpText(16),
    fontWeight = FontWeight.W400,
    letterSpacing = getDpText(0),
    lineHeight = getDpText(24),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

private val FeedbackCountStyle = TextStyle(
    fontSize = getDpText(12),
    fontWeight = FontWeight.W400,
    letterSpacing = getDpText(0),
    lineHeight = getDpText(18),
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Entry composable for the feedback page; the view model defaults to the one scoped to the current
 * owner, so callers usually pass nothing.
 */
@Composable
fun UserFeedbackScreen(model: UserFeedbackViewModel = viewModel()) {
    // Kept for the non-composable picker callback and the success effect, which need a Context for
    // the cache copy and for toasts.
    val context = LocalContext.current
    val scrollState = rememberScrollState()
    // Resolved during composition because stringResource is composable and cannot be called inside
    // the picker result callback, which still needs this text for its toasts.
    val feedbackImageLimitText = stringResource(R.string.pages_feedback_image_limit)
    val selectedType = rememberSaveable(init = UserFeedbackScreenSelectedTypeState)
    val description = rememberSaveable(init = UserFeedbackScreenDescriptionState)
    // Like the type and description, this list uses rememberSaveable, so it survives
    // activity recreation.
    val imageUris = rememberSaveable { mutableStateOf(emptyList<String>()) }
    // The callback gets every uri the user chose, or an empty list when the picker is cancelled;
    // nothing in it changes state until the limit check passes.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isEmpty()) {
            return@rememberLauncherForActivityResult
        }
        // Prefer a cached copy of each picked image; fall back to the original uri.
        val persistedUris = uris.mapNotNull { uri ->
            runCatching {
                // A failed cache copy is caught here, so one bad uri does not drop the others; its
                // raw uri string is kept instead.
                ImagePicker.persistImageUriToCache(context, uri).toString()
            }.getOrElse {
                uri.toString()
            }
        }
        // Free slots under the cap, clamped so a list already over the limit gives 0 and not a
        // negative take count.
        val remainingSlots = (FeedbackImageLimit - imageUris.value.size).coerceAtLeast(0)
        if (remainingSlots <= 0) {
            UniClawToast.show(context, feedbackImageLimitText)
            return@rememberLauncherForActivityResult
        }
        // Example: with 7 images kept and 4 picked, remainingSlots is 2, so the first 2 are added,
        // 2 are dropped and the limit toast is shown.
        val acceptableUris = persistedUris.take(remainingSlots)
        imageUris.value = imageUris.value + acceptableUris
        if (acceptableUris.size < persistedUris.size) {
            UniClawToast.show(context, feedbackImageLimitText)
        }
    }

    // Keyed on Unit, so the type list is requested once each time this screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        model.loadFeedbackTypes()
    }

    // Reruns whenever the model's type list changes by equality. A saved selection that is not in
    // the new list is cleared, and an empty list clears any selection too.
    LaunchedEffect(model.feedbackTypes) {
        if (selectedType.value.isNotBlank() && model.feedbackTypes.none { it == selectedType.value }) {
            selectedType.value = ""
        }
    }

    // The effect is only entered while submitSuccess is true and is keyed on it, so it starts once
    // per success.
    if (model.submitSuccess) {
        LaunchedEffect(model.submitSuccess) {
            // Order matters: the toast uses the model's message before navigation, and
            // consumeSubmitSuccess comes last, after RouterManager.back().
            UniClawToast.show(context, model.submitMessage)
            RouterManager.back()
            model.consumeSubmitSuccess()
        }
    }

    // Submitting needs a chosen type and non-blank text after trimming, so a description of only
    // spaces, such as "   ", keeps the button disabled; it is also blocked while types load or a
    // submit is running.
    val canSubmit = selectedType.value.isNotBlank() &&
        description.value.trim().isNotBlank() &&
        !model.feedbackTypesLoading &&
        !model.submitting

    PageWrapper(viewModel = model) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_feedback_title),
            dividerColor = UniClawPageStyle.topBarDivider,
        ) {
            // UserFeedbackContent is called with all form state and the launcher, and what it
            // returns is then invoked with this layout's receiver scope.
            UserFeedbackContent(
                scrollState = scrollState,
                submitEnabled = canSubmit,
                viewModel = model,
                selectedType = selectedType,
                description = description,
                imageUris = imageUris,
                context = context,
                maxImagesText = feedbackImageLimitText,
                imagePickerLauncher = imagePickerLauncher,
            )(this)
        }
    }
}

/**
 * Stateless type picker: the caller passes the types, the current selection, the loading flag and
 * an error text, and gets selections and retry taps back through the callbacks.
 */
@Composable
internal fun FeedbackTypeSection(
    feedbackTypes: List<String>,
    selectedType: String,
    feedbackTypesLoading: Boolean,
    submitErrorMessage: String,
    onSelectType: (String) -> Unit,
    onRetryFeedbackTypes: () -> Unit,
) {
    Text(
        text = stringResource(R.string.pages_feedback_type_title),
        style = FeedbackSectionTitleStyle,
        color = UniClawDesignSpec.Colors.textPrimary,
    )
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Branches are checked in order. Loading wins over everything; the error row with retry
        // appears only when no types exist and the message is non-blank; otherwise the types are
        // listed, which draws no rows for an empty list with no error.
        when {
            feedbackTypesLoading -> {
                FeedbackTypeStateRow(text = stringResource(R.string.pages_feedback_types_loading))
            }

            feedbackTypes.isEmpty() && submitErrorMessage.isNotBlank() -> {
                FeedbackTypeStateRow(
                    text = submitErrorMessage,
                    addText = stringResource(R.string.pages_feedback_retry),
                    onAddClick = onRetryFeedbackTypes,
                )
            }

            else -> {
                // Selection is by string equality, so equal strings in the list would all show as
                // selected and report the same value.
                feedbackTypes.forEach { type ->
                    FeedbackTypeRow(
                        text = type,
                        selected = type == selectedType,
                        onClick = { onSelectType(type) },
                    )
                }
            }
        }
    }
}

@Composable
private fun FeedbackTypeRow(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Clip comes before the background and the click modifier, so both the fill and the press
    // ripple follow the 12dp rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(FeedbackTypeRowShape)
            .background(UniClawPageStyle.cardBackground)
            .uniclawClickable(
                shape = FeedbackTypeRowShape,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = FeedbackTypeTextStyle,
            color = UniClawDesignSpec.Colors.textPrimary,
        )
        // The check mark and the whole row share one onClick, so tapping either selects the same
        // type.
        UniClawSelectionCheck(selected = selected, onClick = onClick)
    }
}

/**
 * Non-interactive row with the same size and shape as a type row, used for loading and error
 * messages.
 */
@Composable
private fun FeedbackTypeStateRow(
    text: String,
    addText: String = "",
    onAddClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(FeedbackTypeRowShape)
            .background(UniClawPageStyle.cardBackground)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = UniClawDesignSpec.Type.listPreview,
            color = UniClawDesignSpec.Colors.textSecondary,
        )
        // The action link is drawn only when both a non-blank label and a handler are given; the
        // loading state passes neither.
        if (addText.isNotBlank() && onAddClick != null) {
            Text(
                text = addText,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .uniclawClickable(
                        shape = RoundedCornerShape(8.dp),
                        onClick = onAddClick,
                    )
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                style = UniClawDesignSpec.Type.listPreview,
                color = UniClawDesignSpec.Colors.textLink,
            )
        }
    }
}

@Composable
internal fun FeedbackDescriptionCard(
    description: String,
    onDescriptionChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Fixed 150dp card: label, hint and counter take their natural height, and the input box below
    // gets all remaining space through weight(1f).
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(150.dp)
            .clip(FeedbackCardShape)
            .background(UniClawPageStyle.cardBackground)
            .padding(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.pages_feedback_description_label),
            style = FeedbackFieldTitleStyle,
            color = UniClawDesignSpec.Colors.textPrimary,
        )
        Text(
            text = stringResource(R.string.pages_feedback_description_placeholder),
            modifier = Modifier.padding(top = 4.dp),
            style = FeedbackHintStyle,
            color = UniClawDesignSpec.Colors.textPlaceholder,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(top = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The text field holds no state of its own; each edit goes out through
            // onDescriptionChange and is shown again only when the caller passes the new value
            // back.
            BasicTextField(
                value = description,
                onValueChange = onDescriptionChange,
                modifier = Modifier.fillMaxSize(),
                textStyle = FeedbackInputStyle,
            )
        }
        // Shows the current character count against MaxFeedbackContentLength; length counts UTF-16
        // chars, so some emoji count as 2.
        Text(
            text = stringResource(R.string.pages_feedback_content_count, description.length, MaxFeedbackContentLength),
            modifier = Modifier.fillMaxWidth(),
            style = FeedbackCountStyle,
            color = UniClawDesignSpec.Colors.textSecondary,
            textAlign = TextAlign.End,
        )
    }
}

/**
 * Stateless image grid: the caller owns the uri list, and adding or removing goes back through
 * onAddImage and onRemoveImage.
 */
@Composable
internal fun FeedbackImageCard(
    imageUris: List<String>,
    onAddImage: () -> Unit,
    onRemoveImage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(FeedbackCardShape)
            .background(UniClawPageStyle.cardBackground)
            .padding(start = 18.dp, top = 16.dp, end = 18.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.pages_feedback_images_label),
                style = FeedbackFieldTitleStyle,
                color = UniClawDesignSpec.Colors.textPrimary,
            )
            // Count text such as 4 of 9 comes from the list size and FeedbackImageLimit.
            Text(
                text = stringResource(R.string.pages_feedback_image_count, imageUris.size, FeedbackImageLimit),
                modifier = Modifier.padding(start = 4.dp),
                style = FeedbackCountStyle,
                color = UniClawDesignSpec.Colors.textSecondary,
            )
        }
        // A null entry stands for the "add image" tile, shown while there is room left.
        val imageRows = buildList {
            // The add tile goes first and is left out once the limit is reached, so a full list of
            // 9 shows only thumbnails.
            if (imageUris.size < FeedbackImageLimit) {
                add(null)
            }
            addAll(imageUris)
        }
        Column(
            modifier = Modifier.padding(top = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Example: 4 images give 5 items, chunked by 3 into rows [add, a, b] and [c, d]; the
            // last row is shorter and stays left-aligned.
            imageRows.chunked(FeedbackImageColumns).forEach { rowItems ->
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    rowItems.forEach { imageUri ->
                        if (imageUri == null) {
                            FeedbackAddImageTile(onClick = onAddImage)
                        } else {
                            // Removal reports the uri string itself, so the caller's removal
                            // decides what happens when the same uri appears twice.
                            FeedbackImageThumbnail(
                                imageUri = imageUri,
                                onRemoveClick = { onRemoveImage(imageUri) },
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 88dp tile; with three columns and 14dp gaps a full row is 3 × 88 + 2 × 14 = 292dp wide.
 */
@Composable
private fun FeedbackAddImageTile(onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(88.dp)
            .clip(FeedbackImageShape)
            .background(UniClawPageStyle.pageBackground)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawDesignSpec.Colors.borderStrong,
                shape = FeedbackImageShape,
            )
            .uniclawClickable(
                shape = FeedbackImageShape,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it.
        Icon(
            painter = painterResource(id = R.drawable.pages_report_evidence_add_plus),
            contentDescription = stringResource(R.string.pages_feedback_add_image),
            modifier = Modifier.size(32.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * Thumbnail of one picked image with a round remove button in its top-right corner.
 */
@Composable
private fun FeedbackImageThumbnail(
    imageUri: String,
    onRemoveClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(88.dp)
            .clip(FeedbackImageShape)
            .background(UniClawPageStyle.pageBackground)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawDesignSpec.Colors.borderStrong,
                shape = FeedbackImageShape,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Coil loads the uri string, either the cached copy or the raw picker uri, and Crop fills
        // the square tile, trimming the longer side.
        AsyncImage(
            model = imageUri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The remove button is a separate click target inside the tile; the thumbnail itself has
        // no click handler.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(2.dp)
                .size(22.dp)
                .clip(CircleShape)
                .background(Color(0xCC2D2D2D))
                .uniclawClickable(
                    shape = CircleShape,
                    onClick = onRemoveClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "×",
                style = TextStyle(
                    color = UniClawDesignSpec.Colors.textOnBrand,
                    fontSize = getDpText(16),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(16),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}

/**
 * Footer button; the enabled flag comes from the caller's canSubmit check, and the label switches
 * to the submitting text while a request is running.
 */
@Composable
internal fun FeedbackSubmitButton(
    enabled: Boolean,
    submitting: Boolean,
    onClick: () -> Unit,
) {
    UniClawActionButton(
        text = if (submitting) {
            stringResource(R.string.pages_feedback_submitting)
        } else {
            stringResource(R.string.pages_feedback_submit)
        },
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(
                start = pageHorizontalPadding,
                top = 12.dp,
                end = pageHorizontalPadding,
                bottom = 20.dp,
            )
            .widthIn(min = 0.dp),
        enabled = enabled,
    )
}

/**
 * Used only as the upper number in the description counter text.
 */
private const val MaxFeedbackContentLength = 500

/**
 * Shared cap for the picker callback, the count text and whether the add tile is shown.
 */
private const val FeedbackImageLimit = 9

/**
 * Tiles per grid row; changing it changes the row width worked out above the add tile.
 */
private const val FeedbackImageColumns = 3
