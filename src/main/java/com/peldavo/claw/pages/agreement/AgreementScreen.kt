/*
 * Shows one agreement: a top bar titled from the document's string resource over an H5 container
 * for the remote URL, whose errorContent is a second container loading the bundled local copy.
 */
package com.peldavo.claw.pages.agreement

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.peldavo.claw.common.ui.GroupStyleTopBarPageLayout
import com.peldavo.claw.common.ui.UniClawH5Container

/**
 * 通用协议页。服务协议和隐私政策共用此页面，
 * 只通过枚举切换来源 URL 和标题。
 */
@Composable
internal fun AgreementScreen(document: AgreementDocument) {
    // Keyed on document, so the URL is rebuilt only when the document changes.
    val url = remember(document) { document.url }
    GroupStyleTopBarPageLayout(
        title = stringResource(document.titleResId),
    ) {
        UniClawH5Container(
            url = url,
            modifier = Modifier.fillMaxSize(),
            errorContent = {
                UniClawH5Container(url = document.localUrl, modifier = Modifier.fillMaxSize())
            },
        )
    }
}
