/*
 * Lays out the feedback form body: a scrollable area with the type choice, the description and the
 * image list, above a submit button that stays below it. Edits go straight into the MutableState
 * holders passed in by the caller. The type list, the loading and error flags and the submitting
 * flag are read from the view model. Adding images hands off to the given picker launcher. The
 * submit action reads the three holders when clicked and passes their values to the view model.
 */
package com.peldavo.claw.pages.settings.view

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.pages.settings.viewmodel.UserFeedbackViewModel

internal class UserFeedbackContent(
    private val scrollState: ScrollState,
    private val submitEnabled: Boolean,
    private val viewModel: UserFeedbackViewModel,
    private val selectedType: MutableState<String>,
    private val description: MutableState<String>,
    private val imageUris: MutableState<List<String>>,
    private val context: Context,
    private val maxImagesText: String,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
) : @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // The outer column shrinks above the soft keyboard, so the submit button below stays
        // visible while typing.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .imePadding(),
        ) {
            // Weight 1 gives this column all the height left after the button, and only this part
            // scrolls.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = pageHorizontalPadding)
                    .padding(top = 16.dp, bottom = 20.dp),
            ) {
                FeedbackTypeSection(
                    feedbackTypes = viewModel.feedbackTypes,
                    selectedType = selectedType.value,
                    feedbackTypesLoading = viewModel.feedbackTypesLoading,
                    submitErrorMessage = viewModel.feedbackTypesError,
                    onSelectType = remember(selectedType) { { value -> selectedType.value = value } },
                    onRetryFeedbackTypes = remember(viewModel) { { viewModel.loadFeedbackTypes() } },
                )
                FeedbackDescriptionCard(
                    description = description.value,
                    onDescriptionChange = remember(description) { { value -> description.value = value.take(500) } },
                    modifier = Modifier.padding(top = 20.dp),
                )
                FeedbackImageCard(
                    imageUris = imageUris.value,
                    onAddImage = {
                        if (imageUris.value.size >= 9) {
                            UniClawToast.show(context, maxImagesText, android.widget.Toast.LENGTH_SHORT)
                        } else {
                            imagePickerLauncher.launch("image/*")
                        }
                    },
                    onRemoveImage = remember {
                        { uri -> imageUris.value = imageUris.value.filterNot { it == uri } }
                    },
                    modifier = Modifier.padding(top = 20.dp),
                )
            }
            FeedbackSubmitButton(
                enabled = submitEnabled,
                submitting = viewModel.submitting,
                onClick = remember(viewModel, selectedType, description) {
                    {
                        // Values are read when the button is clicked, not when composed, so the
                        // latest edits are sent.
                        viewModel.submit(
                            feedbackType = selectedType.value,
                            description = description.value,
                            imageUris = imageUris.value,
                        )
                    }
                },
            )
        }
    }
}
