/*
 * Builds the body of a sheet that lists which document types are accepted for KYB, grouped by
 * purpose. A fixed header (a small bar, a title with a close button and an intro line) sits above
 * a scrolling column. The column walks `documentGroupKeys` in order and asks
 * `acceptedDocumentSubtypes` for each group's subtypes, resolving them from the supplied config
 * and any per-session list. Groups with nothing accepted are dropped, and each kept group gets a
 * label and a list of subtype rows. The "OTHER" group gets a note in place of a list. A custom app
 * name from `ThemeManager`, when set, is put into the intro and the "OTHER" note.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.components.acceptedDocumentSubtypes
import me.didit.sdk.features.kyb.components.documentGroupKeys
import me.didit.sdk.features.kyb.components.documentGroupPurpose
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.bottomFadingEdge
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Extends `ColumnScope` so the header can use `align` and the list can use `weight` inside the
 * caller's column. `onClose` is only wired to the close button.
 */
@Composable
internal fun ColumnScope.DocumentUploadSheetContent(
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>,
    companyCountryCode: String?,
    sessionData: SessionStepData?,
    context: Context,
    onClose: () -> Unit,
) {
    // A 36×5 dp rounded bar, centred horizontally through `ColumnScope.align`, drawn above the
    // title.
    Box(
        modifier = Modifier
            .padding(top = 8.dp)
            .width(36.dp)
            .height(5.dp)
            .background(FlowColors.current.lineStrong, RoundedCornerShape(3.dp))
            .align(Alignment.CenterHorizontally),
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 10.dp, end = 12.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.didit_kyb_overview_accepted_title),
            modifier = Modifier.weight(1f),
            color = FlowColors.current.heading,
            style = FlowType.rowTitle.copy(fontSize = 18.sp, lineHeight = 24.sp),
        )
        IconButton(
            onClick = onClose,
            modifier = Modifier.size(44.dp),
            content = {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(android.R.string.cancel),
                    tint = FlowColors.current.heading,
                    modifier = Modifier.size(22.dp),
                )
            },
        )
    }
    // A blank or null app name counts as absent, so the generic strings are chosen and no empty
    // name is put into the text.
    val appNameCustom = ThemeManager.appName?.takeIf { it.isNotBlank() }
    Text(
        text = if (appNameCustom == null) {
            stringResource(R.string.didit_kyb_overview_accepted_description_generic)
        } else {
            stringResource(R.string.didit_kyb_overview_accepted_description, appNameCustom)
        },
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
        color = FlowColors.current.textSubtle,
        style = FlowType.small,
    )
    // Shared by the scroll modifier and the fading edge, so the fade shows only while more content
    // lies below.
    val scrollState = rememberScrollState()
    // `weight(1f)` gives the list the height left under the header, so only the list scrolls. The
    // fade sits before `verticalScroll`, so it stays on the viewport. The 48 dp bottom padding
    // comes after it and scrolls with the content.
    Column(
        modifier = Modifier
            .weight(1f)
            .bottomFadingEdge(FlowColors.current.surface, scrollState.canScrollForward)
            .verticalScroll(scrollState)
            .padding(start = 20.dp, end = 20.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (group in documentGroupKeys) {
            // When `sessionData` is null, `resolvedSubtypes` is passed as null.
            val acceptedSubtypes = acceptedDocumentSubtypes(
                groupKey = group,
                subtypeConfig = subtypeConfig,
                resolvedSubtypes = sessionData?.kybAcceptedDocumentSubtypes,
            )
            // The "OTHER" group is always listed, even without accepted subtypes
            if (group != "OTHER" && acceptedSubtypes.isEmpty()) continue

            // The heading joins the group's label and its purpose with a middle dot, for example
            // "label · purpose".
            VfLabel(
                text = "${getDocumentGroupLabel(group)} · ${documentGroupPurpose(group)}",
                modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
            )
            // "OTHER" shows a note instead of a subtype list. `continue` skips the `VfList` below,
            // even if subtypes were returned for it.
            if (group == "OTHER") {
                Text(
                    text = if (appNameCustom == null) {
                        stringResource(R.string.didit_kyb_overview_other_note_generic)
                    } else {
                        stringResource(R.string.didit_kyb_overview_other_note, appNameCustom)
                    },
                    modifier = Modifier.padding(vertical = 10.dp),
                    color = FlowColors.current.textSubtle,
                    style = FlowType.small,
                )
                continue
            }
            VfList(Modifier, true) {
                // One row per accepted subtype, in the order `acceptedDocumentSubtypes` returned
                // them.
                acceptedSubtypes.forEach { subtype ->
                    row {
                        // The company country code and context are passed through unchanged to
                        // each subtype row.
                        DocumentUploadScreenSubtypeContent(
                            subtype = subtype,
                            companyCountryCode = companyCountryCode,
                            context = context,
                        )
                    }
                }
            }
        }
    }
}
