/*
 * Builds the add-friend page in two forms: an entry screen with a tap-to-search bar, three
 * shortcut rows and the user's own ID with a QR code, and a search-results screen with an editable
 * search field, a single result row and a relation-dependent action button. AddFriendScreen picks
 * the form from the route arguments, and both forms share one AddFriendViewModel and read their
 * state from it during composition. On the results screen, LaunchedEffect blocks refresh profile
 * and friends, push the request source into the view model, run the prefilled search, and hide the
 * success toast after a delay. The QR image is encoded locally with ZXing and turned into an
 * Android Bitmap pixel by pixel.
 */
package com.peldavo.claw.pages.friendadd.view

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.storage.QrCodePayloadCodec
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.UniClawEntryTrailingArrow
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.theme.uniclawClickable
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendResult
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay

/**
 * Shared by both search bars, so the entry bar and the editable bar have the same pill outline.
 */
private val AddFriendPillShape = RoundedCornerShape(UniClawDesignSpec.Radius.button)
/**
 * Used for the centered success toast on the results screen.
 */
private val AddFriendActionShape = RoundedCornerShape(UniClawDesignSpec.Radius.actionButton)

/**
 * Chooses the form from the route arguments. For example, ("", "search") and ("   ", "search")
 * both open the entry screen, because isBlank treats whitespace as empty. ("", "entry") and
 * ("abc", "search") open the results screen.
 */
@Composable
fun AddFriendScreen(
    initialKeyword: String = "",
    source: String = "search",
    viewModel: AddFriendViewModel = viewModel()
) {
    // 中文注释：无关键词且来源为 search 时展示“添加朋友”入口页；否则展示“搜索结果页”。
    val isEntryMode = initialKeyword.isBlank() && source == "search"
    // The early return means only one of the two screens is ever composed for a given set of
    // arguments.
    if (isEntryMode) {
        AddFriendEntryScreen(viewModel = viewModel)
        return
    }

    AddFriendSearchResultScreen(
        initialKeyword = initialKeyword,
        source = source,
        viewModel = viewModel
    )
}

/**
 * Entry form. It shows the user's ID and QR code, and every tap goes to a navigation or copy
 * action.
 */
@Composable
private fun AddFriendEntryScreen(viewModel: AddFriendViewModel) {
    // The value read here keys the refresh effect below, so the refresh only runs again when a
    // recomposition sees a different session state.
    val hasSession = AuthState.hasSession()
    val context = LocalContext.current
    val clipboardManager = context.getSystemService(ClipboardManager::class.java)
    // The text is resolved here during composition, because stringResource can only be called from
    // a composable and not from inside the copy callback.
    val copySuccessText = stringResource(R.string.common_copy_success)

    // 中文注释：入口页进入时同步最新个人信息。
    LaunchedEffect(hasSession) {
        // Unlike the results screen, this refresh runs whether or not a session exists.
        viewModel.refreshMyProfile()
    }

    // Fallback chain. A null or blank display code falls back to AuthState.userId(), and a blank
    // result becomes "-". For example, code "" and userId "u42" give "u42", while code null and
    // userId "" give "-".
    val myId = (viewModel.myDisplayUserCode?.ifBlank { null } ?: AuthState.userId()).ifBlank { "-" }
    // "-" means there is no usable ID. The empty payload then makes buildQrBitmap return null, and
    // the card shows the placeholder icon instead of a code.
    val myQrPayload = if (myId == "-") "" else QrCodePayloadCodec.buildUserPayload(myId)

    PageWrapper(
        viewModel = viewModel
    ) {
        // imePadding keeps the content above the soft keyboard when it is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .imePadding()
        ) {
            AddFriendTopBar()

            // 中文注释：从入口页进入搜索页面（搜索结果页，source=entry）。
            EntrySearchBar(onClick = EntryNavigateAction(hasSession))

            // Each of the three shortcut rows gets its own click handler. The card only lays them
            // out with dividers between them.
            AddFriendQuickEntryCard(
                onScanClick = NavigateToScanAction,
                onPhoneContactsClick = NavigateToPhoneAction,
                onFaceToFaceGroupClick = NavigateToFaceToFaceAction
            )

            // The ID text and the QR payload come from the same myId, so they always describe the
            // same user.
            AddFriendMyQrCard(
                myId = myId,
                qrPayload = myQrPayload,
                onClick = NavigateToQrAction,
                onCopyIdClick = CopyUserIdAction(myId, clipboardManager, context, copySuccessText)
            )
        }
    }
}

/**
 * Results form. Its state (keyword, result, success flag) lives in the view model, so it survives
 * recomposition.
 */
@Composable
private fun AddFriendSearchResultScreen(initialKeyword: String, source: String, viewModel: AddFriendViewModel) {
    val hasSession = AuthState.hasSession()
    // Read on every composition, so a new result from search() redraws the list card.
    val result = viewModel.searchResult

    // 中文注释：进入搜索结果页时刷新个人信息与好友列表。
    LaunchedEffect(hasSession) {
        if (hasSession) {
            viewModel.refreshMyProfile()
            viewModel.refreshFriends()
        }
    }

    // 中文注释：入口来源变化时同步到 ViewModel。
    LaunchedEffect(source) {
        viewModel.updateRequestSource(source)
    }

    // 中文注释：进入页面后按路由关键词自动预填并执行一次搜索。
    LaunchedEffect(initialKeyword, hasSession) {
        if (initialKeyword.isBlank()) return@LaunchedEffect
        viewModel.applyPrefillKeyword(initialKeyword)
        if (hasSession) {
            viewModel.search()
        } else {
            RouterManager.navigate("pages/login")
        }
    }

    // 中文注释：发送成功提示延迟自动消失。
    val sendSucceeded = viewModel.sendSucceeded
    LaunchedEffect(sendSucceeded) {
        if (sendSucceeded) {
            delay(900L)
            viewModel.clearSuccessFlag()
        }
    }

    PageWrapper(
        viewModel = viewModel
    ) {
        // A Box rather than a Column, so the success toast can be drawn centered on top of the
        // list.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground)
                .imePadding()
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                AddFriendTopBar()
                // Controlled field. The text shown is always viewModel.keywordInput, and edits
                // only appear once UpdateKeywordAction writes them back to the view model.
                SearchResultSearchBar(
                    keyword = viewModel.keywordInput,
                    onKeywordChange = UpdateKeywordAction(viewModel),
                    onSearch = SearchOrLoginAction(hasSession, viewModel)
                )
                SearchResultHeader(onCancel = BackAction)
                // The click action is built from the same result instance that the row displays.
                SearchResultListCard(
                    result = result,
                    onActionClick = RelationAction(result, viewModel)
                )
            }

            // Declared after the Column, so it is drawn above the page content while the flag is
            // true.
            if (sendSucceeded) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(AddFriendActionShape)
                        .background(UniClawDesignSpec.Colors.textPrimary.copy(alpha = 0.86f))
                        .padding(horizontal = 18.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = stringResource(R.string.pages_friendadd_send_success),
                        color = UniClawDesignSpec.Colors.textOnBrand,
                        style = UniClawDesignSpec.Type.listPreview.copy(fontWeight = FontWeight.W500)
                    )
                }
            }
        }
    }
}

/**
 * Both forms use this bar, so the title and divider stay the same when switching between them.
 */
@Composable
private fun AddFriendTopBar() {
    GroupStylePageTopBar(
        title = stringResource(R.string.pages_friends_add_title),
        dividerColor = UniClawPageStyle.topBarDivider
    )
}

/**
 * Styled like a search field but holds no text input. The whole pill is a single click target.
 */
@Composable
private fun EntrySearchBar(onClick: () -> Unit) {
    // Modifier order matters here. The outer padding gives margins outside the pill, clip comes
    // before background and border so both follow the rounded shape, and clickable comes before
    // the inner padding so the full pill, padding included, reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding, vertical = 20.dp)
            .height(UniClawDesignSpec.Size.inputHeight)
            .clip(shape = AddFriendPillShape)
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = AddFriendPillShape
            )
            .uniclawClickable(shape = AddFriendPillShape, onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.pages_friendadd_search_icon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified
        )
        Text(
            text = stringResource(R.string.pages_friendadd_search_hint_design),
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            color = UniClawDesignSpec.Colors.textPlaceholder,
            style = UniClawDesignSpec.Type.inputPlaceholder
        )
    }
}

/**
 * Card of three shortcut rows. The dividers are inset from the start and end, so they do not run
 * the full width of the card.
 */
@Composable
private fun AddFriendQuickEntryCard(
    onScanClick: () -> Unit,
    onPhoneContactsClick: () -> Unit,
    onFaceToFaceGroupClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding)
            .clip(UniClawPageStyle.defaultCardShape)
            .background(UniClawPageStyle.cardBackground)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape)
    ) {
        QuickEntryRow(
            iconRes = R.drawable.pages_friendadd_entry_scan_icon,
            title = stringResource(R.string.pages_friendadd_entry_scan),
            subtitle = stringResource(R.string.pages_friendadd_entry_scan_subtitle),
            onClick = onScanClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 62.dp, end = 18.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardStroke
        )
        QuickEntryRow(
            iconRes = R.drawable.pages_friendadd_entry_contacts_icon,
            title = stringResource(R.string.pages_friendadd_entry_phone_contacts),
            subtitle = stringResource(R.string.pages_friendadd_entry_phone_contacts_subtitle),
            onClick = onPhoneContactsClick
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 62.dp, end = 18.dp),
            thickness = UniClawPageStyle.hairlineThickness,
            color = UniClawPageStyle.cardStroke
        )
        QuickEntryRow(
            iconRes = R.drawable.pages_friendadd_entry_face_group_icon,
            title = stringResource(R.string.pages_friendadd_entry_face_to_face),
            subtitle = stringResource(R.string.pages_friendadd_entry_face_to_face_subtitle),
            onClick = onFaceToFaceGroupClick
        )
    }
}

/**
 * iconSize defaults to 20.dp, and none of the three calls in this file passes a different size.
 */
@Composable
private fun QuickEntryRow(
    iconRes: Int,
    iconSize: Dp = 20.dp,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .uniclawClickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Color.Unspecified
        )
        // The weighted column takes the leftover width, which pushes the trailing arrow to the far
        // end of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = title,
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.listTitle
            )
            // Limited to one line with an ellipsis, so the row keeps its fixed 56.dp height when
            // the text is long.
            Text(
                text = subtitle,
                modifier = Modifier.padding(top = 2.dp),
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        UniClawEntryTrailingArrow()
    }
}

/**
 * The whole card is clickable, and the small copy button inside it has its own clickable. A tap on
 * the copy button is consumed there and does not also fire the card's onClick.
 */
@Composable
private fun AddFriendMyQrCard(
    myId: String,
    qrPayload: String,
    onClick: () -> Unit,
    onCopyIdClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding, vertical = 16.dp)
            .clip(UniClawPageStyle.defaultCardShape)
            .background(UniClawPageStyle.cardBackground)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape)
            .uniclawClickable(shape = UniClawPageStyle.defaultCardShape, onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The format string receives myId as-is, so the text shows "-" when no ID is
            // available.
            Text(
                text = stringResource(R.string.pages_friendadd_my_id_format, myId),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.listTitle
            )
            Row(
                modifier = Modifier
                    .padding(start = 16.dp)
                    .height(24.dp)
                    .uniclawClickable(shape = RoundedCornerShape(12.dp), onClick = onCopyIdClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon carries the copy label for accessibility, and the text next to it shows
                // the same string visibly.
                Icon(
                    painter = painterResource(R.drawable.pages_friendadd_copy_icon),
                    contentDescription = stringResource(R.string.common_action_copy),
                    modifier = Modifier.size(16.dp),
                    tint = Color.Unspecified
                )
                Text(
                    text = stringResource(R.string.common_action_copy),
                    modifier = Modifier.padding(start = 4.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = UniClawDesignSpec.Type.meta
                )
            }
        }

        // A fixed 231.dp square. With the image's 14.dp padding on each side, the QR code is drawn
        // in a 203.dp square.
        Box(
            modifier = Modifier
                .padding(top = 16.dp)
                .size(231.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(UniClawDesignSpec.Colors.bgSurface),
            contentAlignment = Alignment.Center
        ) {
            AddFriendQrCodeImage(
                content = qrPayload,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(14.dp)
            )
        }
    }
}

/**
 * Shows either the encoded bitmap or a fallback icon. The fallback is a fixed 120.dp and ignores
 * the modifier passed in.
 */
@Composable
private fun AddFriendQrCodeImage(
    content: String,
    modifier: Modifier = Modifier
) {
    // Keyed on content, so the 1024 by 1024 encode and pixel loop only run again when the payload
    // string changes, not on every recomposition.
    val bitmap = remember(content) { buildQrBitmap(content) }
    if (bitmap == null) {
        Icon(
            imageVector = Icons.Outlined.QrCodeScanner,
            contentDescription = null,
            modifier = Modifier.size(120.dp),
            tint = UniClawDesignSpec.Colors.textListTitle
        )
    } else {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = modifier
        )
    }
}

/**
 * Editable bar for the results form. Text changes and the search action both go back through
 * callbacks, and no local state is kept.
 */
@Composable
private fun SearchResultSearchBar(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding, vertical = 20.dp)
            .height(UniClawDesignSpec.Size.inputHeight)
            .clip(shape = AddFriendPillShape)
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = UniClawPageStyle.hairlineThickness,
                color = UniClawPageStyle.cardStroke,
                shape = AddFriendPillShape
            )
            .padding(start = 18.dp, end = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.pages_friendadd_search_icon),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified
        )
        // singleLine keeps the field at one line, so Enter does not insert a newline, and the IME
        // shows a search key instead.
        BasicTextField(
            value = keyword,
            onValueChange = onKeywordChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            singleLine = true,
            textStyle = UniClawDesignSpec.Type.input.copy(fontWeight = FontWeight.W500),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            decorationBox = { innerTextField ->
                if (keyword.isBlank()) {
                    Text(
                        text = stringResource(R.string.pages_friendadd_search_hint_design),
                        color = UniClawDesignSpec.Colors.textPlaceholder,
                        style = UniClawDesignSpec.Type.inputPlaceholder
                    )
                }
                innerTextField()
            }
        )
        // The clear button only shows when there is non-blank text. It goes through
        // onKeywordChange(""), so clearing follows the same path as typing.
        if (keyword.isNotBlank()) {
            Icon(
                painter = painterResource(R.drawable.pages_friendadd_clear_icon),
                contentDescription = stringResource(R.string.common_action_clear),
                modifier = Modifier
                    .size(24.dp)
                    .uniclawClickable(shape = RoundedCornerShape(12.dp), onClick = { onKeywordChange("") }),
                tint = Color.Unspecified
            )
        }
    }
}

/**
 * Title row with a cancel pill. The cancel action is supplied by the caller and is not decided
 * here.
 */
@Composable
private fun SearchResultHeader(onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = stringResource(R.string.pages_friendadd_search_result),
            modifier = Modifier.weight(1f),
            color = UniClawDesignSpec.Colors.textPrimary,
            style = UniClawDesignSpec.Type.listTitle.copy(fontWeight = FontWeight.W600)
        )
        Box(
            modifier = Modifier
                .height(24.dp)
                .clip(shape = RoundedCornerShape(24.dp))
                .background(UniClawDesignSpec.Colors.bgSecondary)
                .border(
                    width = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.topBarDivider,
                    shape = RoundedCornerShape(24.dp)
                )
                .uniclawClickable(shape = RoundedCornerShape(24.dp), onClick = onCancel)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.common_action_cancel),
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.meta
            )
        }
    }
}

/**
 * With a null result, the card shows the empty hint row. Otherwise it shows exactly one result
 * row, so it never lists more than one user.
 */
@Composable
private fun SearchResultListCard(
    result: AddFriendResult?,
    onActionClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding, vertical = 12.dp)
            .clip(UniClawPageStyle.defaultCardShape)
            .background(UniClawPageStyle.cardBackground)
            .border(UniClawPageStyle.hairlineThickness, UniClawPageStyle.cardStroke, UniClawPageStyle.defaultCardShape)
    ) {
        if (result == null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = stringResource(R.string.pages_friendadd_empty_hint),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    style = UniClawDesignSpec.Type.meta
                )
            }
        } else {
            SearchResultRow(
                result = result,
                onActionClick = onActionClick
            )
        }
    }
}

@Composable
private fun SearchResultRow(
    result: AddFriendResult,
    onActionClick: () -> Unit
) {
    // The label, colours and enabled state of the action button come only from relationState.
    val actionConfig = resolveRowActionConfig(result.relationState)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar uses the display name, or the searched keyword when the name is blank, so it
        // always has a non-empty name to label with.
        AvatarView(
            result.displayName?.ifBlank { null } ?: result.keyword,
            false,
            32.dp,
            avatarUrl = result.avatar,
            fallbackLabel = stringResource(R.string.pages_friends_avatar_fallback)
        )
        Column(modifier = Modifier
            .weight(1f)
            .padding(start = 12.dp)) {
            // No fallback is applied here, so a blank display name leaves this line empty even
            // though the avatar falls back to the keyword.
            Text(
                text = result.displayName,
                color = UniClawDesignSpec.Colors.textPrimary,
                style = UniClawDesignSpec.Type.listPreview.copy(fontWeight = FontWeight.W500),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = result.subtitle,
                color = UniClawDesignSpec.Colors.textSecondary,
                style = UniClawDesignSpec.Type.meta,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // When actionConfig.enabled is false (sent, self, not found), the pill is still drawn but
        // taps do not reach onActionClick.
        Box(
            modifier = Modifier
                .height(32.dp)
                .clip(shape = RoundedCornerShape(32.dp))
                .background(actionConfig.backgroundColor)
                .uniclawClickable(
                    enabled = actionConfig.enabled,
                    shape = RoundedCornerShape(32.dp),
                    onClick = onActionClick
                )
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(actionConfig.labelRes),
                color = actionConfig.textColor,
                style = UniClawDesignSpec.Type.read,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Maps each relation state to a button style. The when is an expression over the enum with no else
 * branch, so adding a new AddFriendRelationState will not compile until it has its own branch
 * here.
 */
private fun resolveRowActionConfig(state: AddFriendRelationState): RowActionConfig {
    return when (state) {
        AddFriendRelationState.CAN_ADD -> RowActionConfig(
            labelRes = R.string.pages_chat_add_friend,
            enabled = true,
            backgroundColor = UniClawDesignSpec.Colors.buttonBgPrimary,
            textColor = UniClawDesignSpec.Colors.buttonTextOnPrimary
        )

        // For an existing friend, the button reads as a send-message action instead of add.
        AddFriendRelationState.FRIEND -> RowActionConfig(
            labelRes = R.string.pages_friend_detail_send_message_action,
            enabled = true,
            backgroundColor = UniClawDesignSpec.Colors.bubbleSelfBg,
            textColor = UniClawDesignSpec.Colors.brandGreen
        )

        // A request that was already sent is shown greyed out and disabled, so it cannot be sent
        // twice from this row.
        AddFriendRelationState.REQUEST_SENT -> RowActionConfig(
            labelRes = R.string.pages_friendadd_action_sent,
            backgroundColor = UniClawDesignSpec.Colors.bgSecondary,
            textColor = UniClawDesignSpec.Colors.textSecondary,
            enabled = false
        )

        AddFriendRelationState.SELF -> RowActionConfig(
            labelRes = R.string.pages_friendadd_action_self,
            backgroundColor = UniClawDesignSpec.Colors.bgSecondary,
            textColor = UniClawDesignSpec.Colors.textSecondary,
            enabled = false
        )

        // The not-found state uses the danger colours but is disabled, so it only works as a
        // status label.
        AddFriendRelationState.NOT_FOUND -> RowActionConfig(
            labelRes = R.string.pages_friendadd_action_not_found,
            backgroundColor = UniClawDesignSpec.Colors.dangerSoft,
            textColor = UniClawDesignSpec.Colors.danger,
            enabled = false
        )
    }
}

/**
 * 中文注释：从添加好友结果页跳转到聊天页。
 */
internal fun navigateToChat(result: AddFriendResult) {
    // Without a user ID there is no chat route to build, so the call does nothing.
    if (result.userId.isBlank()) return
    // The title is percent-encoded so that characters such as "/" cannot split the route. For
    // example, "A/B" becomes "A%2FB". A blank name falls back to the user ID. The user ID itself
    // is put into the route without encoding.
    val title = Uri.encode(result.displayName.ifBlank { result.userId })
    RouterManager.navigate(
        "pages/chat/${result.userId}/${ConversationType.LOBSTER.value}/$title"
    )
}

/**
 * Returns null for blank content or when encoding throws, for example when the content is too long
 * for a QR code. Callers treat null as "show placeholder".
 */
private fun buildQrBitmap(content: String, size: Int = 1024): Bitmap? {
    if (content.isBlank()) return null
    // UTF-8 lets non-ASCII payload characters be encoded. The margin of 1 keeps a thin quiet zone
    // around the modules inside the requested size.
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to "UTF-8",
        EncodeHintType.MARGIN to 1
    )
    // runCatching turns any encoding exception into null, so a bad payload never reaches the pixel
    // loop.
    val matrix = runCatching {
        QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    }.getOrNull() ?: return null
    return matrix.toBitmap()
}

/**
 * Converts each matrix cell to one opaque ARGB pixel, so the bitmap has the same width and height
 * as the matrix.
 */
private fun BitMatrix.toBitmap(): Bitmap {
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        // Row-major layout. At width 1024, the cell (x=3, y=2) lands at index 2*1024+3 = 2051.
        val offset = y * width
        for (x in 0 until width) {
            pixels[offset + x] = if (this[x, y]) {
                // 中文注释：二维码黑色区域使用纯黑，其余为白色。
                0xFF000000.toInt()
            } else {
                // Unset cells are opaque white, so the code reads correctly on any background.
                0xFFFFFFFF.toInt()
            }
        }
    }
    // ARGB_8888 stores each Int from the array as one full-alpha colour.
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
