/*
 * Two Compose screens let a user find friends through the phone's address book, and both are
 * backed by FriendPhoneContactsViewModel. FriendPhoneScreen shows the bound phone number, which
 * refreshBoundPhone fetches once a session exists. It then walks the user through a confirm
 * dialog, a permission disclosure dialog and the system READ_CONTACTS request before navigating to
 * the contacts route. FriendPhoneContactsScreen loads contacts once both a session and the
 * permission are present, filters them by the keyword held in the view model, groups them by
 * sectionTag and renders one header plus one card per section. Each row's action chip comes from
 * resolveContactActionConfig, and taps go either to sendInvite or to a chat route built by
 * navigateToChat.
 */
package com.peldavo.claw.pages.friendphone.view

import android.Manifest
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.permission.RuntimePermissionDisclosureDialog
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.AvatarView
import com.peldavo.claw.common.ui.GroupStylePageTopBar
import com.peldavo.claw.common.ui.UniClawNoticeDialog
import com.peldavo.claw.common.ui.UniClawPrimaryButton
import com.peldavo.claw.common.ui.UniClawToast
import com.peldavo.claw.common.ui.theme.UniClawDesignSpec
import com.peldavo.claw.common.ui.theme.UniClawPageStyle
import com.peldavo.claw.common.ui.theme.getDpText
import com.peldavo.claw.common.ui.theme.pageHorizontalPadding
import com.peldavo.claw.features.auth.AuthState
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.friendadd.viewmodel.AddFriendRelationState
import com.peldavo.claw.pages.friendphone.viewmodel.FriendPhoneContactsViewModel
import com.peldavo.claw.pages.friendphone.viewmodel.PhoneContactInviteItem

/**
 * Every path to the contacts list goes through openContactsPage, which checks the session first
 * and the permission second. Example: a signed-in user without permission taps upload, confirms
 * the notice dialog, confirms the disclosure dialog, and only then sees the system prompt. On a
 * grant the launcher callback navigates directly to the contacts route.
 */
@Composable
fun FriendPhoneScreen(
    model: FriendPhoneContactsViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Read during composition. The LaunchedEffect key and openContactsPage both use this snapshot,
    // so they see a change only when a later recomposition reads a different value.
    val hasSession = AuthState.hasSession()
    // The dialog flags use rememberSaveable, so a dialog that was open reappears after the
    // activity is recreated.
    var showUploadConfirm by rememberSaveable { mutableStateOf(false) }
    var showContactsPermissionDisclosure by rememberSaveable { mutableStateOf(false) }
    // This uses plain remember rather than rememberSaveable. After recreation the flag is queried
    // from the system again instead of being restored, so a grant or revoke made in system
    // settings in the meantime is picked up.
    var hasContactPermission by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED)
    }
    // A granted contacts permission counts as contacts already uploaded.
    var hasUploadedContacts by rememberSaveable { mutableStateOf(hasContactPermission) }

    // Registered during composition, as the activity result API requires. It is launched only from
    // the disclosure dialog's confirm callback further down.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasContactPermission = granted
        // On a grant the flag is set before navigating, so the primary button reads as the view
        // action if the user comes back to this screen.
        if (granted) {
            hasUploadedContacts = true
            RouterManager.navigate("pages/friend/phone/contacts")
        } else {
            // On a denial only the toast is shown and hasContactPermission stays false, so the
            // next tap goes through the disclosure dialog again.
            UniClawToast.show(
                context,
                context.getString(R.string.pages_friend_phone_permission_denied),
                Toast.LENGTH_SHORT,
            )
        }
    }

    // Keyed on hasSession, so the bound phone is fetched on first composition when signed in and
    // again whenever the session value flips to true. Without a session nothing is fetched and
    // maskedPhone keeps whatever the model already holds.
    LaunchedEffect(hasSession) {
        if (hasSession) {
            model.refreshBoundPhone()
        }
    }
    // This also runs on first composition. A saved false restored by rememberSaveable, while the
    // freshly queried permission is now true, is therefore brought back in line.
    LaunchedEffect(hasContactPermission) {
        if (hasContactPermission) {
            hasUploadedContacts = true
        }
    }

    // Shared by the primary button and the upload dialog's confirm, and the order of checks
    // matters. Without a session it goes to login and leaves hasUploadedContacts untouched, so a
    // signed-out user is never asked for the permission.
    val openContactsPage = {
        if (!hasSession) {
            RouterManager.navigate("pages/login")
        } else if (hasContactPermission) {
            hasUploadedContacts = true
            RouterManager.navigate("pages/friend/phone/contacts")
        } else {
            // Only raises the in-app disclosure. The system request is launched from that dialog's
            // confirm, so the user reads the explanation before the OS prompt appears.
            showContactsPermissionDisclosure = true
        }
    }

    PageWrapper(viewModel = model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
        ) {
            GroupStylePageTopBar(title = stringResource(R.string.pages_friend_phone_title))
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = pageHorizontalPadding, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(54.dp))
                // maskedPhone falls back to "-" when blank, for example before refreshBoundPhone
                // has filled it or while signed out.
                Text(
                    text = stringResource(
                        R.string.pages_friend_phone_bound_format,
                        model.maskedPhone.ifBlank { "-" },
                    ),
                    color = UniClawDesignSpec.Colors.textListTitle,
                    style = TextStyle(
                        fontSize = getDpText(16),
                        fontWeight = FontWeight.W600,
                        lineHeight = getDpText(24),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                Text(
                    text = stringResource(R.string.pages_friend_phone_desc),
                    modifier = Modifier.padding(top = 12.dp),
                    color = UniClawDesignSpec.Colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        fontSize = getDpText(14),
                        fontWeight = FontWeight.W400,
                        lineHeight = getDpText(20),
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
                // The weighted spacer takes all the height left in the column, which pushes both
                // buttons to the bottom edge.
                Spacer(modifier = Modifier.weight(1f))
                UniClawPrimaryButton(
                    text = stringResource(
                        if (hasUploadedContacts) {
                            R.string.pages_friend_phone_action_view
                        } else {
                            R.string.pages_friend_phone_action_upload
                        },
                    ),
                    onClick = {
                        if (hasUploadedContacts) {
                            openContactsPage()
                        } else {
                            // While hasUploadedContacts is false, the tap opens the upload
                            // confirmation first instead of asking for the permission directly.
                            showUploadConfirm = true
                        }
                    },
                )
                // The click handler comes from ProfileOrLoginNavigation, which receives the
                // current hasSession value.
                SecondaryActionButton(
                    text = stringResource(R.string.pages_friend_phone_action_change),
                    onClick = ProfileOrLoginNavigation(hasSession),
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        }
    }
    // Dialogs are composed after PageWrapper, outside the page layout, and are driven only by
    // their saved flags. Every dismiss path clears the flag so the dialog does not reopen on
    // recomposition. Confirm clears it before calling openContactsPage, so at most one of the two
    // dialogs is visible at a time.
    if (showUploadConfirm) {
        UniClawNoticeDialog(
            title = stringResource(R.string.pages_friend_phone_upload_dialog_title),
            message = stringResource(R.string.pages_friend_phone_upload_dialog_message),
            confirmText = stringResource(R.string.common_action_confirm),
            onConfirm = {
                showUploadConfirm = false
                openContactsPage()
            },
            dismissText = stringResource(R.string.common_action_cancel),
            onDismissClick = {
                showUploadConfirm = false
            },
            onDismissRequest = {
                showUploadConfirm = false
            },
        )
    }
    // Confirm clears the flag before launching, so the disclosure is already gone when the system
    // prompt returns. Dismiss only closes it and leaves the permission ungranted.
    if (showContactsPermissionDisclosure) {
        RuntimePermissionDisclosureDialog(
            titleRes = R.string.common_permission_contacts_title,
            messageRes = R.string.common_permission_contacts_message,
            onConfirm = {
                showContactsPermissionDisclosure = false
                permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            },
            onDismiss = { showContactsPermissionDisclosure = false },
        )
    }
}

/**
 * Shows one of three bodies: a tap-to-login hint without a session, a permission prompt without
 * READ_CONTACTS, and otherwise the search bar with either a filtered, sectioned list or an empty
 * message.
 */
@Composable
fun FriendPhoneContactsScreen(
    model: FriendPhoneContactsViewModel = viewModel(),
) {
    val context = LocalContext.current
    val hasSession = AuthState.hasSession()
    // The initial value comes from hasReadContactsPermission. As on the entry screen it is not
    // saved, so it is checked again whenever the composition is rebuilt.
    var hasContactPermission by remember { mutableStateOf(hasReadContactsPermission(context)) }
    var showContactsPermissionDisclosure by rememberSaveable { mutableStateOf(false) }
    // Granting also changes the key of the LaunchedEffect below, so loadContacts runs twice: once
    // here with force = true and once from the effect with the default.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasContactPermission = granted
        if (granted) {
            model.loadContacts(context, force = true)
        } else {
            // After a denial the body stays on the permission prompt, whose button reopens the
            // disclosure dialog.
            UniClawToast.show(
                context,
                context.getString(R.string.pages_friend_phone_permission_denied),
                Toast.LENGTH_SHORT,
            )
        }
    }
    // Runs on first composition and whenever either key changes. Here loadContacts is called with
    // its default force value, unlike the launcher callback.
    LaunchedEffect(hasSession, hasContactPermission) {
        if (hasSession && hasContactPermission) {
            model.loadContacts(context)
        }
    }

    // Recomputed only when the contact list or the keyword changes. The keyword is trimmed for
    // matching only. displayName and subtitle are compared ignoring case, while phone needs an
    // exact substring. Example: typing " an " matches a contact named "Anna", and "138" matches
    // any phone containing that digit run.
    val filteredContacts = remember(model.contacts, model.keyword) {
        val keyword = model.keyword.trim()
        if (keyword.isBlank()) {
            model.contacts
        } else {
            model.contacts.filter { item ->
                item.displayName.contains(keyword, ignoreCase = true) ||
                    item.phone.contains(keyword) ||
                    item.subtitle.contains(keyword, ignoreCase = true)
            }
        }
    }
    // groupBy keeps the order of model.contacts inside each section, so rows appear in the order
    // the view model supplied them.
    val groupedContacts = remember(filteredContacts) {
        filteredContacts.groupBy { it.sectionTag }
    }
    // Sections sort alphabetically, with "#" last.
    val sectionKeys = remember(groupedContacts) {
        // compareBy sorts false before true, so the first selector moves "#" after every other key
        // and the second orders the rest as strings. For example, keys {"#", "B", "A"} become A,
        // B, #.
        groupedContacts.keys.sortedWith(compareBy({ it == "#" }, { it }))
    }

    PageWrapper(viewModel = model) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(UniClawPageStyle.pageBackground),
        ) {
            GroupStylePageTopBar(title = stringResource(R.string.pages_friend_phone_contacts_title))
            // The whole hint area is clickable and leads to the login route.
            if (!hasSession) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clickable { RouterManager.navigate("pages/login") },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.pages_conversationlist_need_login_hint),
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = getDpText(16),
                            fontWeight = FontWeight.W500,
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                }
            } else if (!hasContactPermission) {
                // The action only opens the disclosure dialog. The actual permission request
                // happens in that dialog's confirm handler.
                PermissionEmptyState(
                    hint = stringResource(R.string.pages_friend_phone_contacts_permission_hint),
                    action = stringResource(R.string.pages_friend_phone_contacts_permission_action),
                    onAction = { showContactsPermissionDisclosure = true },
                    modifier = Modifier.weight(1f),
                )
            } else {
                // The keyword lives in the view model through updateKeyword, and filteredContacts
                // is keyed on it, so each edit filters the list again.
                ContactSearchBar(
                    value = model.keyword,
                    onValueChange = model::updateKeyword,
                    placeholder = stringResource(R.string.pages_friend_phone_contacts_search_hint),
                    modifier = Modifier.padding(horizontal = pageHorizontalPadding, vertical = 14.dp),
                )
                // The same empty message covers both an empty address book and a search that
                // matches nothing.
                if (filteredContacts.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(R.string.pages_friend_phone_contacts_empty),
                            color = UniClawDesignSpec.Colors.textSecondary,
                            style = TextStyle(
                                fontSize = getDpText(13),
                                fontWeight = FontWeight.W400,
                                platformStyle = PlatformTextStyle(includeFontPadding = false),
                            ),
                        )
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentPadding = PaddingValues(
                            start = pageHorizontalPadding,
                            end = pageHorizontalPadding,
                            bottom = 18.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Each section adds two lazy items: a header and one card holding all of
                        // its rows, so rows within a section are composed together, not one by
                        // one. Keys carry a per-kind prefix and use the distinct groupBy keys, so
                        // no two items share a key.
                        sectionKeys.forEach { section ->
                            item(key = "section_$section") {
                                ContactSectionHeader(section)
                            }
                            item(key = "group_$section") {
                                ContactSectionCard(
                                    rows = groupedContacts[section].orEmpty(),
                                    onActionClick = { item ->
                                        when (item.relationState) {
                                            // Only CAN_ADD and FRIEND take an action. The other
                                            // three states fall through to Unit, and
                                            // resolveContactActionConfig disables their chip as
                                            // well, so their taps never reach this handler.
                                            AddFriendRelationState.CAN_ADD -> model.sendInvite(item.userId)
                                            AddFriendRelationState.FRIEND -> navigateToChat(item)
                                            else -> Unit
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
    // Same disclosure-then-request flow as the entry screen, but a grant here loads contacts
    // instead of navigating.
    if (showContactsPermissionDisclosure) {
        RuntimePermissionDisclosureDialog(
            titleRes = R.string.common_permission_contacts_title,
            messageRes = R.string.common_permission_contacts_message,
            onConfirm = {
                showContactsPermissionDisclosure = false
                permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            },
            onDismiss = { showContactsPermissionDisclosure = false },
        )
    }
}

/**
 * An outlined pill button: the 23dp corner radius is half of the 46dp height, so both ends are
 * full semicircles.
 */
@Composable
private fun SecondaryActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(UniClawPageStyle.cardBackground)
            .border(0.5.dp, UniClawPageStyle.cardStroke, RoundedCornerShape(23.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = UniClawDesignSpec.Colors.textSecondary,
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W500,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
    }
}

/**
 * Built on BasicTextField, so the search icon and the placeholder are drawn by hand around the
 * inner field. singleLine stops Enter from inserting line breaks.
 */
@Composable
private fun ContactSearchBar(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(33.dp))
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = 0.5.dp,
                color = UniClawDesignSpec.Colors.white,
                shape = RoundedCornerShape(33.dp),
            )
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Search,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = UniClawDesignSpec.Colors.textSecondary,
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp),
            textStyle = TextStyle(
                color = UniClawDesignSpec.Colors.textListTitle,
                fontSize = getDpText(14),
                fontWeight = FontWeight.W600,
                lineHeight = getDpText(22),
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
            singleLine = true,
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // The placeholder is drawn beneath the inner field whenever value is blank,
                    // which includes input made only of whitespace.
                    Text(
                        text = placeholder,
                        color = UniClawDesignSpec.Colors.textSecondary,
                        style = TextStyle(
                            fontSize = getDpText(14),
                            fontWeight = FontWeight.W400,
                            lineHeight = getDpText(22),
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                        ),
                    )
                }
                innerTextField()
            },
        )
    }
}

/**
 * A centred hint and button that fill whatever height the caller's modifier allows. The caller
 * passes weight(1f), so the block centres in the space under the top bar.
 */
@Composable
private fun PermissionEmptyState(
    hint: String,
    action: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = pageHorizontalPadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = hint,
            color = UniClawDesignSpec.Colors.textSecondary,
            textAlign = TextAlign.Center,
            style = TextStyle(
                fontSize = getDpText(14),
                fontWeight = FontWeight.W400,
                lineHeight = getDpText(20),
                platformStyle = PlatformTextStyle(includeFontPadding = false),
            ),
        )
        UniClawPrimaryButton(
            text = action,
            onClick = onAction,
            modifier = Modifier.padding(top = 14.dp),
        )
    }
}

@Composable
private fun ContactSectionHeader(section: String) {
    // The label is the raw sectionTag string shared by the rows below it, for example "A" or "#".
    Text(
        text = section,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 2.dp),
        color = UniClawDesignSpec.Colors.textSecondary,
        style = TextStyle(
            fontSize = getDpText(12),
            fontWeight = FontWeight.W500,
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        ),
    )
}

/**
 * Draws every row of one section inside a single rounded card. Each row's callback is bound to its
 * own item, so the caller receives the row that was tapped.
 */
@Composable
private fun ContactSectionCard(
    rows: List<PhoneContactInviteItem>,
    onActionClick: (PhoneContactInviteItem) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(UniClawPageStyle.cardBackground)
            .border(
                width = 0.5.dp,
                color = UniClawPageStyle.cardStroke,
                shape = RoundedCornerShape(20.dp),
            ),
    ) {
        rows.forEachIndexed { index, item ->
            ContactInviteRow(
                item = item,
                onActionClick = { onActionClick(item) },
            )
            // Dividers go only between rows, never after the last one. The 62dp start inset equals
            // the row's 18dp padding plus the 32dp avatar plus the 12dp text padding, so each line
            // starts under the name column.
            if (index != rows.lastIndex) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 62.dp, end = 18.dp),
                    thickness = UniClawPageStyle.hairlineThickness,
                    color = UniClawPageStyle.cardItemDivider,
                )
            }
        }
    }
}

@Composable
private fun ContactInviteRow(
    item: PhoneContactInviteItem,
    onActionClick: () -> Unit,
) {
    // The chip's label, colours and clickability all come from relationState, so a state change in
    // the model updates the chip on the next recomposition.
    val actionConfig = resolveContactActionConfig(item.relationState)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarView(
            label = item.displayName,
            isClaw = false,
            size = 32.dp,
            avatarUrl = item.avatar,
            fallbackLabel = stringResource(R.string.pages_friends_avatar_fallback),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 12.dp),
        ) {
            // Name and subtitle are single-line with an ellipsis, so long values cannot grow the
            // row past its fixed 64dp height.
            Text(
                text = item.displayName,
                color = UniClawDesignSpec.Colors.textListTitle,
                style = TextStyle(
                    fontSize = getDpText(14),
                    fontWeight = FontWeight.W500,
                    lineHeight = getDpText(22),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item.subtitle,
                color = UniClawDesignSpec.Colors.textSecondary,
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W400,
                    lineHeight = getDpText(18),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box(
            modifier = Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(32.dp))
                .background(actionConfig.backgroundColor)
                .clickable(enabled = actionConfig.enabled, onClick = onActionClick)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(actionConfig.labelRes),
                color = actionConfig.textColor,
                style = TextStyle(
                    fontSize = getDpText(12),
                    fontWeight = FontWeight.W500,
                    lineHeight = getDpText(12),
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}

/**
 * Maps each relation state to its chip. The when is an expression with no else, so a new
 * AddFriendRelationState value will not compile until it gets a config here. Only CAN_ADD and
 * FRIEND are enabled, matching the two states the list's click handler acts on.
 */
private fun resolveContactActionConfig(state: AddFriendRelationState): ContactActionConfig {
    return when (state) {
        AddFriendRelationState.CAN_ADD -> ContactActionConfig(
            labelRes = R.string.pages_friendadd_action_add,
            enabled = true,
            backgroundColor = UniClawDesignSpec.Colors.buttonBgPrimary,
            textColor = UniClawDesignSpec.Colors.buttonTextOnPrimary,
        )

        // The fixed colours are ARGB longs. Each background repeats its text's RGB with an alpha
        // byte of 0x14 instead of 0xFF, giving a tinted chip behind opaque text.
        AddFriendRelationState.FRIEND -> ContactActionConfig(
            labelRes = R.string.pages_friend_phone_contacts_action_added,
            enabled = true,
            backgroundColor = Color(0x141D8F48),
            textColor = Color(0xFF1D8F48),
        )

        // REQUEST_SENT and SELF share the same styling and differ only in their label.
        AddFriendRelationState.REQUEST_SENT -> ContactActionConfig(
            labelRes = R.string.pages_friendadd_action_sent,
            enabled = false,
            backgroundColor = Color(0x14848484),
            textColor = Color(0xFF848484),
        )

        AddFriendRelationState.SELF -> ContactActionConfig(
            labelRes = R.string.pages_friendadd_action_self,
            enabled = false,
            backgroundColor = Color(0x14848484),
            textColor = Color(0xFF848484),
        )

        AddFriendRelationState.NOT_FOUND -> ContactActionConfig(
            labelRes = R.string.pages_friendadd_action_not_found,
            enabled = false,
            backgroundColor = Color(0x14B6462A),
            textColor = Color(0xFFB6462A),
        )
    }
}

/**
 * Builds the chat route from userId, the conversation type value and a title. A blank userId
 * returns without navigating, because the route would lack its id segment. The title falls back to
 * userId when displayName is blank and is URI-encoded so characters such as "/" cannot split the
 * route; "Li/Wei" becomes "Li%2FWei".
 */
private fun navigateToChat(item: PhoneContactInviteItem) {
    if (item.userId.isBlank()) {
        return
    }
    val title = Uri.encode(item.displayName.ifBlank { item.userId })
    RouterManager.navigate(
        "pages/chat/${item.userId}/${ConversationType.LOBSTER.value}/$title",
    )
}

/**
 * Uses the same check as the initial value in FriendPhoneScreen. It returns true only while
 * READ_CONTACTS is currently granted to the app.
 */
private fun hasReadContactsPermission(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS,
    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
}
