/*
 * Shows one conversation's artifacts as a collapsible tree with a name search, plus per-file open,
 * share and download actions. The view model is bound to the conversation when the screen starts
 * and supplies the roots and files. The search narrows these to a visible space, and
 * buildArtifactTreeRows flattens it into keyed folder and file rows. Collapsed folders are
 * remembered by key, so a folder hides its subtree without affecting anything else. Share and
 * download both go through artifactPreviewPayload, which is also what the preview uses. Each
 * navigating helper stores its payload before it routes.
 */
package com.peldavo.claw.pages.teamartifacts.view

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldavo.claw.R
import com.peldavo.claw.common.base.PageWrapper
import com.peldavo.claw.common.router.RoutePath
import com.peldavo.claw.common.router.RouterManager
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawGlassInputField
import com.peldavo.claw.common.ui.theme.ClawDesignTokens
import com.peldavo.claw.pages.chat.model.ArtifactSharePayload
import com.peldavo.claw.pages.chat.model.FileMeta
import com.peldavo.claw.pages.chat.model.encodeArtifactSharePayload
import com.peldavo.claw.pages.chat.view.FilePreviewCategory
import com.peldavo.claw.pages.chat.view.FilePreviewNav
import com.peldavo.claw.pages.chat.view.FilePreviewPayload
import com.peldavo.claw.pages.chat.view.FilePreviewTeamArtifactsContext
import com.peldavo.claw.pages.chat.view.downloadPayloadWithToast
import com.peldavo.claw.pages.conversationlist.model.ConversationType
import com.peldavo.claw.pages.teamartifacts.api.parseEpochMillis
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifact
import com.peldavo.claw.pages.teamartifacts.model.TeamArtifactType
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactFile
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactRootKind
import com.peldavo.claw.pages.teamartifacts.model.UnifiedArtifactSectionKind
import com.peldavo.claw.pages.teamartifacts.viewmodel.TeamArtifactsViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A conversation's artifacts: its knowledge roots and deliverables as a folder tree, searchable by name. */
@Composable
fun TeamArtifactsScreen(
    conversationId: String,
    conversationType: String,
    conversationTitle: String,
    rawConversationId: String = "",
    viewModel: TeamArtifactsViewModel = viewModel(),
) {
    val context = LocalContext.current
    val parsedConversationType = ConversationType.from(conversationType)
    // The title is not a key, so a change to the title alone does not bind the conversation again.
    LaunchedEffect(conversationId, parsedConversationType, rawConversationId) {
        viewModel.bindConversation(conversationId, parsedConversationType, conversationTitle, rawConversationId)
    }
    val searchKeyword = remember { ArtifactTreeSearchKeyword() }
    // An empty set means every root and folder is expanded. The entries are the row keys built in
    // buildArtifactTreeRows, such as "root:7".
    val collapsedFolderKeys = remember { mutableStateOf(emptySet<String>()) }
    // The handler is rebuilt only when the view model or the conversation inputs change. context
    // is not a key.
    val onOpenArtifact = remember(viewModel, conversationId, parsedConversationType, conversationTitle, rawConversationId) {
        TeamArtifactOpenFileHandler(viewModel, context, conversationId, parsedConversationType, conversationTitle, rawConversationId)
    }
    val scope = rememberCoroutineScope()
    // A row's share and download take the artifact as the preview would open it.
    val previewPayload = { artifact: TeamArtifact ->
        artifactPreviewPayload(conversationId, parsedConversationType, conversationTitle, rawConversationId, viewModel, artifact)
    }
    // This is computed again on each recomposition from the view model's current lists, so new
    // data and keyword edits show without extra state.
    val space = visibleArtifactSpace(viewModel, searchKeyword.value)
    // The fallback names are resolved here because stringResource needs composition, while
    // buildArtifactTreeRows is a plain function.
    val rows = buildArtifactTreeRows(
        space = space,
        collapsedFolderKeys = collapsedFolderKeys.value,
        personalFolderName = stringResource(R.string.pages_team_artifacts_personal_folder),
        groupFolderName = stringResource(R.string.pages_team_artifacts_group_folder),
    )

    PageWrapper(viewModel = viewModel) {
        GroupStyleTopBarPageLayout(
            title = stringResource(R.string.pages_team_artifacts_title),
            onBackClick = TeamArtifactsBackAction,
            backgroundColor = ClawDesignTokens.background,
        ) {
            Column(Modifier.fillMaxSize()) {
                UniClawGlassInputField(
                    value = searchKeyword.value,
                    onValueChange = { searchKeyword.value = it },
                    placeholder = stringResource(R.string.pages_team_artifacts_search_hint),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    leadingIcon = {
                        Image(painterResource(R.drawable.team_artifacts_tree_search_icon), null, Modifier.size(16.dp))
                    },
                )
                // The count uses the visible files, so it shows the number of matches during a
                // search rather than the total.
                Text(
                    text = stringResource(R.string.pages_team_artifacts_count_format, space.files.size),
                    modifier = Modifier.padding(horizontal = 18.dp),
                    color = ClawDesignTokens.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Nothing shows until the first load ends, so an empty state never flashes before the data.
                if (viewModel.hasCompletedInitialLoad && space.files.isEmpty()) {
                    Column(
                        Modifier.fillMaxSize().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text(stringResource(R.string.pages_team_artifacts_empty_title), color = ClawDesignTokens.textPrimary)
                        Text(
                            stringResource(R.string.pages_team_artifacts_empty_subtitle),
                            modifier = Modifier.padding(top = 6.dp),
                            color = ClawDesignTokens.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    // Share and download both get the artifact as the preview payload, so a shared
                    // or downloaded file has the URL, MIME type and category that the preview
                    // would use.
                    val rowContent = ArtifactTreeItemContent(
                        rows, onOpenArtifact, collapsedFolderKeys,
                        { shareArtifact(it, previewPayload(it)) },
                        { downloadPayloadWithToast(context, scope, previewPayload(it)) },
                    )
                    // Items are keyed by each row's key, so those keys must stay unique;
                    // addArtifactFolderLevel builds them from the root, section and folder path.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                        items(
                            count = rows.size,
                            key = ArtifactTreeItemKey(ArtifactTreeRowKey, rows),
                            contentType = ArtifactTreeItemContentType(ArtifactTreeNullKey, rows),
                        ) { index -> rowContent(this, index) }
                    }
                }
            }
        }
    }
}

/** The roots and files whose names contain the keyword (ignoring case); a blank keyword keeps everything. */
private fun visibleArtifactSpace(viewModel: TeamArtifactsViewModel, keyword: String): VisibleArtifactSpace {
    // Trimming means a keyword of only spaces counts as blank, and " spec " searches for "spec".
    val query = keyword.trim()
    if (query.isEmpty()) return VisibleArtifactSpace(viewModel.unifiedRoots, viewModel.unifiedFiles)
    val files = viewModel.unifiedFiles.filter { it.name.contains(query, ignoreCase = true) }
    // A root stays only if at least one matching file belongs to it. For example, a search for
    // "spec" that matches only files in root 7 leaves just root 7. Without a keyword, roots with
    // no files still show.
    return VisibleArtifactSpace(viewModel.unifiedRoots.filter { root -> files.any { it.rootId == root.id } }, files)
}

/**
 * Flattens the space into rows: each root, then per section its category folders (nested by the
 * category path) and files. A folder whose key is in collapsedFolderKeys shows no rows below it.
 */
internal fun buildArtifactTreeRows(
    space: VisibleArtifactSpace,
    collapsedFolderKeys: Set<String>,
    personalFolderName: String,
    groupFolderName: String,
): List<ArtifactTreeRowUi> {
    val rows = mutableListOf<ArtifactTreeRowUi>()
    space.roots.forEach { root ->
        val rootKey = "root:${root.id}"
        // Roots start expanded; they collapse only once their key is in the set.
        val expanded = rootKey !in collapsedFolderKeys
        val fallbackName = if (root.kind == UnifiedArtifactRootKind.PERSONAL) personalFolderName else groupFolderName
        // A root row sits at depth 0. The first root gets no top gap and each later root gets
        // 12dp, which separates the root blocks. A blank root name falls back by kind, personal or
        // group.
        rows += ArtifactTreeRowUi.Folder(rootKey, root.name.ifBlank { fallbackName }, 0, if (rows.isEmpty()) 0 else 12, expanded)
        // A collapsed root keeps its own row but adds no section or file rows.
        if (!expanded) return@forEach
        val rootFiles = space.files.filter { it.rootId == root.id }
        // Sections follow the enum's declaration order. Each section's key prefix is
        // "root:<id>|<SECTION>", so folders with the same name in different roots or sections
        // never share a key. Only WIKI folders get the wiki style.
        UnifiedArtifactSectionKind.entries.forEach { section ->
            addArtifactFolderLevel(
                rows, rootFiles.filter { it.section == section }, "$rootKey|${section.name}", emptyList(),
                section == UnifiedArtifactSectionKind.WIKI, collapsedFolderKeys,
            )
        }
    }
    return rows
}

/**
 * Adds the rows for one folder level, then recurses into each subfolder that is expanded.
 */
private fun addArtifactFolderLevel(
    rows: MutableList<ArtifactTreeRowUi>,
    files: List<UnifiedArtifactFile>,
    keyPrefix: String,
    path: List<String>,
    wikiStyle: Boolean,
    collapsedFolderKeys: Set<String>,
) {
    // Depth is one more than the path length, so folders and files directly under a section sit at
    // depth 1, indented 32dp.
    val depth = path.size + 1
    // Files whose category path ends at this level are listed here. The rest are grouped by their
    // next segment. For example, a file with categories ["Docs","Specs"] goes under "Docs" at path
    // [], under "Specs" at ["Docs"], and is listed as a file at depth 3.
    val (here, deeper) = files.partition { it.folderPath().size <= path.size }
    // groupBy keeps the order in which each folder name first appears. Folder rows come before the
    // file rows at the same level.
    deeper.groupBy { it.folderPath()[path.size] }.forEach { (name, folderFiles) ->
        val key = "$keyPrefix/" + (path + name).joinToString("/")
        // A collapsed folder still shows its own row, but it skips the recursion, so nothing below
        // it is added.
        val expanded = key !in collapsedFolderKeys
        rows += ArtifactTreeRowUi.Folder(key, name, depth, 0, expanded, wikiStyle = wikiStyle)
        if (expanded) addArtifactFolderLevel(rows, folderFiles, keyPrefix, path + name, wikiStyle, collapsedFolderKeys)
    }
    // Files merge by name within one folder, so folder key and name keep row keys unique.
    here.forEach { file ->
        rows += ArtifactTreeRowUi.File("$keyPrefix/${path.joinToString("/")}#${file.id}#${file.name}", file, depth, 0)
    }
}

/**
 * Categories are trimmed and blank ones dropped, so [" Docs ", ""] becomes ["Docs"]. A file with
 * only blank categories sits directly under its section.
 */
private fun UnifiedArtifactFile.folderPath(): List<String> = categories.map { it.trim() }.filter { it.isNotEmpty() }

/** A tree row: full width, indented by depth, the whole row tappable. */
private fun Modifier.artifactTreeRow(row: ArtifactTreeRowUi, onClick: () -> Unit, verticalPadding: Dp): Modifier =
    fillMaxWidth()
        .padding(top = row.topSpacingDp.dp)
        .clickable(onClick = onClick)
        .padding(start = (16 + row.depth * 16).dp, end = 16.dp, top = verticalPadding, bottom = verticalPadding)

/**
 * The arrow points down when the folder is expanded and is turned -90 degrees when collapsed. Wiki
 * folders use the link color, and roots at depth 0 use a heavier weight.
 */
@Composable
internal fun ArtifactTreeFolderRow(row: ArtifactTreeRowUi.Folder, onClick: () -> Unit) {
    // Through artifactTreeRow, the top gap is added before clickable, so it is not tappable.
    // Indentation is 16dp plus 16dp per depth, so depth 2 starts at 48dp.
    Row(
        modifier = Modifier.artifactTreeRow(row, onClick, 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.team_artifacts_tree_arrow_down_icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp).rotate(if (row.expanded) 0f else -90f),
        )
        Text(
            text = row.title,
            modifier = Modifier.padding(start = 8.dp),
            color = if (row.wikiStyle) ClawDesignTokens.textLink else ClawDesignTokens.textPrimary,
            fontWeight = if (row.depth == 0) FontWeight.W600 else FontWeight.W500,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
internal fun ArtifactTreeFileRow(
    row: ArtifactTreeRowUi.File,
    onClick: () -> Unit,
    onShare: (TeamArtifact) -> Unit,
    onDownload: (TeamArtifact) -> Unit,
) {
    val file = row.file
    val context = LocalContext.current
    // The TeamArtifact is built once for each file, and share and download reuse it. context is
    // not a remember key.
    val artifact = remember(file) { file.toTeamArtifact(context) }
    Row(
        modifier = Modifier.artifactTreeRow(row, onClick, 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(painterResource(artifactIcon(file.type)), null, Modifier.size(28.dp))
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            // A blank name shows the unnamed-artifact label. The view model's data is left
            // unchanged.
            Text(
                text = file.name.ifBlank { stringResource(R.string.pages_team_artifacts_unnamed_artifact) },
                color = ClawDesignTokens.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The meta line shows the short file size and the date. It uses updatedAt, falling
            // back to createdAt when updatedAt is blank.
            Text(
                text = stringResource(
                    R.string.pages_team_artifacts_meta_format,
                    Formatter.formatShortFileSize(context, file.fileSizeBytes),
                    formatArtifactDate(file.updatedAt.ifBlank { file.createdAt }),
                ),
                color = ClawDesignTokens.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Both actions receive this row's remembered artifact, not the raw file.
        ArtifactRowAction(stringResource(R.string.pages_team_artifacts_action_share), TeamArtifactShareAction(onShare, artifact))
        ArtifactRowAction(stringResource(R.string.pages_team_artifacts_action_download), TeamArtifactDownloadAction(onDownload, artifact))
    }
}

@Composable
private fun ArtifactRowAction(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the padding is part of the tap area.
    Text(
        text = text,
        modifier = Modifier.clickable(onClick = onClick).padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
        color = ClawDesignTokens.textLink,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * An exhaustive when over the enum means a new artifact type will not compile until it is given an
 * icon. LINK uses the generic "other" icon.
 */
private fun artifactIcon(type: TeamArtifactType): Int = when (type) {
    TeamArtifactType.MARKDOWN -> R.drawable.uniclaw_team_artifact_icon_doc
    TeamArtifactType.IMAGE -> R.drawable.uniclaw_team_artifact_icon_image
    TeamArtifactType.VIDEO -> R.drawable.uniclaw_team_artifact_icon_video
    TeamArtifactType.PPT -> R.drawable.uniclaw_team_artifact_icon_ppt
    TeamArtifactType.ARCHIVE -> R.drawable.uniclaw_team_artifact_icon_zip
    TeamArtifactType.LINK -> R.drawable.uniclaw_team_artifact_icon_other
}

/** An unparseable or blank time reads as a dash. */
private fun formatArtifactDate(raw: String): String {
    val millis = parseEpochMillis(raw)
    // Any value of 0 or below from parseEpochMillis counts as missing. Dates are formatted
    // year-month-day in the device's default time zone and locale.
    return if (millis <= 0L) "-" else SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(millis))
}

/** A knowledge file that is not among the loaded deliverables, as a TeamArtifact for the preview. */
internal fun UnifiedArtifactFile.toTeamArtifact(context: Context): TeamArtifact = TeamArtifact(
    id = id,
    name = name,
    type = type,
    sizeLabel = Formatter.formatShortFileSize(context, fileSizeBytes),
    generatedAtLabel = formatArtifactDate(updatedAt.ifBlank { createdAt }),
    expiresInDays = null,
    isArchived = false,
    linkUrl = if (type == TeamArtifactType.LINK) fileUrl else "",
    fileUrl = fileUrl,
    fileSizeBytes = fileSizeBytes,
    mimeType = mimeType,
    createdAt = createdAt,
)

/**
 * Hands the artifact to the file preview page (through FilePreviewNav) with this conversation as its
 * team-artifacts context, so the preview can lead back here. The context is the caller's; the
 * preview page does the loading.
 */
internal fun openArtifactPreview(
    context: Context,
    conversationId: String,
    conversationType: ConversationType,
    conversationTitle: String,
    conversationTargetId: String,
    viewModel: TeamArtifactsViewModel,
    artifact: TeamArtifact,
) {
    // The payload is stored before navigating, so the preview page finds it as soon as it opens.
    FilePreviewNav.set(artifactPreviewPayload(conversationId, conversationType, conversationTitle, conversationTargetId, viewModel, artifact))
    RouterManager.navigate(RoutePath.FILE_PREVIEW)
}

/** The artifact as the file preview takes it, with this conversation as its team-artifacts context. */
internal fun artifactPreviewPayload(
    conversationId: String, conversationType: ConversationType, conversationTitle: String, conversationTargetId: String,
    viewModel: TeamArtifactsViewModel, artifact: TeamArtifact,
): FilePreviewPayload {
    // A link prefers linkUrl and falls back to fileUrl when linkUrl is blank. Every other type
    // uses fileUrl.
    val url = if (artifact.type == TeamArtifactType.LINK) artifact.linkUrl.ifBlank { artifact.fileUrl } else artifact.fileUrl
    // Only links and archives get their own category; every other type is previewed as a regular
    // file.
    val category = when (artifact.type) {
        TeamArtifactType.LINK -> FilePreviewCategory.URL
        TeamArtifactType.ARCHIVE -> FilePreviewCategory.ARCHIVE
        else -> FilePreviewCategory.REGULAR
    }
    // The FileMeta's URL is the resolved url, so for a link it carries the link itself.
    // artifactsCount counts all of the view model's files, not the search results.
    return FilePreviewPayload(
        fileMeta = FileMeta(artifact.name, artifact.fileSizeBytes, url, artifact.mimeType),
        resolvedUri = url,
        mimeType = artifact.mimeType,
        category = category,
        teamArtifactsContext = FilePreviewTeamArtifactsContext(
            conversationId = conversationId,
            conversationType = conversationType.value,
            conversationTitle = conversationTitle,
            rawConversationId = conversationTargetId,
            artifactsCount = viewModel.unifiedFiles.size,
        ),
    )
}

/**
 * Publishes the artifact to the share page as the chat's artifact-share message (with its source conversation, so
 * the message leads back to these artifacts) and opens the page.
 */
internal fun shareArtifact(artifact: TeamArtifact, payload: FilePreviewPayload) {
    // A payload without a team-artifacts context gives empty source fields and a count of 0.
    val source = payload.teamArtifactsContext
    // The category is sent as the lowercased enum name, so URL becomes "url".
    val content = ArtifactSharePayload(
        artifactId = artifact.id,
        artifactName = artifact.name,
        artifactType = artifact.type.name,
        fileName = payload.fileMeta.fileName,
        fileSize = payload.fileMeta.fileSize,
        fileUrl = payload.fileMeta.fileUrl,
        resolvedUri = payload.resolvedUri,
        mimeType = payload.mimeType,
        category = payload.category.name.lowercase(),
        sourceConversationId = source?.conversationId.orEmpty(),
        sourceConversationType = source?.conversationType.orEmpty(),
        sourceConversationTitle = source?.conversationTitle.orEmpty(),
        sourceRawConversationId = source?.rawConversationId.orEmpty(),
        sourceArtifactsCount = source?.artifactsCount ?: 0,
    )
    // The state is published before navigating because the share screen reads the store on entry
    // and closes itself when it finds nothing.
    TeamArtifactShareRouteStore.publish(TeamArtifactShareRouteState(artifact.name, encodeArtifactSharePayload(content)))
    RouterManager.navigate(RoutePath.TEAM_ARTIFACT_SHARE)
}
