/*
 * Builds the identity-document chooser with Compose: it decides between an id-methods layout and a
 * plain document list, then stacks a repeat chip, a title and body, the issuing-country card, an
 * official-wallet button, wallet rows, document rows and a lookup entry inside a StepScreen. The
 * repeat counter and node position come from LocalFlowChrome, and a non-null counter switches the
 * screen into its repeat phase. ChoiceGroup, ChoiceRow, ChoiceTile and ChoicePill are the shared
 * building blocks for every list, and documentLabel and documentIcon supply each document row's
 * text and drawable.
 */
package me.didit.sdk.features.document.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.BankIdCz
import me.didit.sdk.features.idmethods.UaePass
import me.didit.sdk.features.idmethods.ui.BankIdCzButton
import me.didit.sdk.features.idmethods.ui.UaePassOption
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.AddedDocumentRows
import me.didit.sdk.ui.components.FlowCounterChip
import me.didit.sdk.ui.components.LocalFlowChrome
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.flow.NodePosition
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType

/**
 * The "Choose your ID" screen: an official-wallet button, the wallet rows,
 * the document rows and a lookup entry, inside a [StepScreen].
 *  - [wallets] — wallet rows; `comingSoon` entries render dimmed and
 *    non-clickable with a trailing marker;
 *  - [lookup] — outside the id-methods layout, the lookup link is shown only
 *    when true.
 */
@Composable
internal fun ChooseIdScreen(
    header: @Composable () -> Unit,
    country: Country?,
    onChangeCountry: (() -> Unit)?,
    documents: List<DocumentType>,
    wallets: List<ChooseWallet>,
    lookup: Boolean,
    onDocument: (DocumentType) -> Unit,
    onWallet: (ChooseWallet) -> Unit,
    onLookup: () -> Unit,
    walletMark: @Composable (ChooseWallet) -> Unit = { flowProviderLogo(it.id) },
    titleOverride: String? = null,
) {
    // The chrome is read once from the composition local, and both the repeat counter and the node
    // position below come from it.
    val chrome = LocalFlowChrome.current
    // A non-null counter marks the repeat phase. That phase changes the chip, the title and the
    // added-document rows, and it suppresses the official-wallet button.
    val repeat: String? = chrome.repeatCounter
    // Id-methods layout when there are wallets and either lookup is enabled
    // or an official wallet is offered; otherwise the plain document chooser.
    val methods = wallets.isNotEmpty() && (lookup || wallets.any { UaePass.isWallet(it.id) || BankIdCz.isWallet(it.id) })
    // Wallets marked coming soon are skipped. For example, with [UAE PASS coming soon, BankID CZ]
    // this picks BankID CZ, and if every official wallet is coming soon it is null.
    val official = wallets.firstOrNull { (UaePass.isWallet(it.id) || BankIdCz.isWallet(it.id)) && !it.comingSoon }
    // The first available official wallet gets its own button above the
    // groups and is left out of the wallet rows; not while repeating a document.
    val officialBtnWallet = if (repeat != null) null else official
    // When officialBtnWallet is null, no wallet equals it, so every wallet stays in the rows,
    // including the official one during the repeat phase.
    val rowWallets = wallets.filterNot { it == officialBtnWallet }

    StepScreen(header, emptyList()) {
        if (repeat != null) {
            // Shown only in the repeat phase, before the title, because StepScreen lays its
            // children out in call order.
            FlowCounterChip(repeat)
        }
        // A caller-provided title replaces the stock one outside the repeat phase.
        val title =
            if (repeat != null) {
                // In the repeat phase the repeat title wins over both titleOverride and the layout
                // choice.
                stringResource(R.string.didit_flow_repeat_choose_id_title)
            } else {
                titleOverride
                    ?: stringResource(
                        if (methods) {
                            R.string.didit_idm_entry_title
                        } else {
                            R.string.didit_doc_choose_title
                        },
                    )
            }
        // The body text depends only on the layout, so it is unaffected by titleOverride or the
        // repeat phase.
        StepHead(
            title,
            stringResource(
                if (methods) {
                    R.string.didit_idm_entry_body
                } else {
                    R.string.didit_doc_choose_body
                },
            ),
        )
        val node: NodePosition? = if (repeat != null) chrome.node else null
        // Only in the repeat phase, and only when the chrome has a node, does this render rows
        // sized by the node's total.
        node?.let { AddedDocumentRows(it.total) }

        // Issuing-country card with its change action; omitted while unknown.
        country?.let { IssuedInCard(it, onChangeCountry) }

        // Official wallet as a full button: BankID CZ or UAE PASS.
        officialBtnWallet?.let { w ->
            if (BankIdCz.isWallet(w.id)) {
                // BankID CZ receives the wallet's name, while the UAE PASS option is built without
                // it. Both buttons report the same wallet object to onWallet.
                BankIdCzButton(w.name, { onWallet(w) })
            } else {
                UaePassOption { onWallet(w) }
            }
        }

        // Skipped when the only wallet was moved into the official button, which avoids an empty
        // group card.
        if (rowWallets.isNotEmpty()) {
            ChoiceGroup(
                label = if (methods) {
                    stringResource(R.string.didit_id_methods_entry_wallets_label)
                } else {
                    stringResource(R.string.didit_doc_label_no_photos)
                },
            ) {
                rowWallets.forEachIndexed { i, w ->
                    val dc = w.id == "google_wallet"
                    // The google_wallet id always gets its own title, whatever the layout. Other
                    // wallets show their raw name in the id-methods layout, or the name formatted
                    // into a "use wallet" string in the plain chooser.
                    ChoiceRow(
                        title = if (dc) {
                            stringResource(R.string.didit_idm_dc_title)
                        } else if (methods) {
                            w.name
                        } else {
                            stringResource(R.string.didit_doc_choose_use_wallet, w.name)
                        },
                        leading = { walletMark(w) },
                        onClick = { onWallet(w) },
                        detail = if (w.comingSoon) {
                            // The checks run in this order: coming soon first, then google_wallet,
                            // then connectid, then a layout-dependent default. For example, a
                            // coming-soon google_wallet keeps its special title but shows the
                            // not-available detail.
                            stringResource(R.string.didit_idm_not_available_yet)
                        } else if (dc) {
                            stringResource(R.string.didit_idm_dc_row_detail)
                        } else if (w.id == "connectid") {
                            stringResource(R.string.didit_idm_cid_row_detail)
                        } else {
                            stringResource(
                                if (methods) {
                                    R.string.didit_idm_no_photos
                                } else {
                                    R.string.didit_doc_choose_wallet_detail
                                },
                            )
                        },
                        enabled = !w.comingSoon,
                        trailing = if (w.comingSoon) {
                            { FlowNotAvailablePillTrailing() }
                        } else {
                            // With no trailing content, ChoiceRow draws a chevron for enabled
                            // rows, so available wallets get one and coming-soon wallets get the
                            // pill instead.
                            null
                        },
                        divider = i < rowWallets.lastIndex,
                    )
                }
            }
        }

        if (documents.isNotEmpty()) {
            // Label depends on the layout and on whether wallets are listed.
            val label = when {
                // This tests the full wallets list, not rowWallets. Because methods implies
                // wallets is non-empty, the id-methods layout with an official button falls
                // through to the "or scan" label. The plain chooser with wallets also gets "or
                // scan", and with no wallets the group has no label.
                methods && officialBtnWallet == null -> stringResource(R.string.didit_id_methods_entry_documents_label_alt)
                wallets.isNotEmpty() -> stringResource(R.string.didit_doc_label_or_scan)
                else -> null
            }
            ChoiceGroup(label = label) {
                documents.forEachIndexed { i, t ->
                    ChoiceRow(
                        title = documentLabel(t, country?.code),
                        leading = {
                            ChoiceTile(documentIcon(t))
                        },
                        onClick = { onDocument(t) },
                        divider = i < documents.lastIndex,
                    )
                }
            }
        }

        // The lookup group appears whenever the id-methods layout is active. That includes the
        // case where lookup is false but an official wallet made methods true.
        if (methods) {
            ChoiceGroup(label = stringResource(R.string.didit_id_methods_entry_lookup_label_alt)) {
                ChoiceRow(
                    title = stringResource(R.string.didit_idm_lookup_row),
                    leading = {
                        Box(
                            modifier = Modifier.size(40.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon is decorative (no content description) and uses the accent
                            // tint, unlike the heading-tinted ChoiceTile icons.
                            Icon(
                                painter = painterResource(R.drawable.didit_ic_vf_check_circle),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = FlowColors.current.accent,
                            )
                        }
                    },
                    onClick = onLookup,
                    detail = stringResource(R.string.didit_idm_lookup_detail),
                )
            }
        } else if (lookup) {
            // Centred lookup link: subtle text followed by the accent call to action.
            val noIds = stringResource(R.string.didit_doc_choose_no_id)
            val link = stringResource(R.string.didit_doc_choose_enter_number)
            // The whole line is one click target. The link text doubles as the accessibility click
            // label, and the 44dp minimum height gives a usable touch area.
            Text(
                text = buildAnnotatedString {
                    // The trailing space separates the plain prefix from the styled link, since
                    // both are appended into a single annotated string.
                    append("$noIds ")
                    withStyle(SpanStyle(color = FlowColors.current.accent, fontWeight = FontWeight.Medium)) {
                        append(link)
                    }
                },
                style = FlowType.small,
                color = FlowColors.current.textSubtle,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = link,
                        onClick = onLookup,
                    )
                    .padding(vertical = 12.dp),
            )
        }
    }
}

@Composable
internal fun documentLabel(type: DocumentType, countryCode: String?): String {
    // The context is read here because displayName needs it, and a composable scope is required to
    // get it.
    val ctx = LocalContext.current
    // The country-aware name is used only when it differs from the type's displayName property.
    // Otherwise the localised string resource is used, so an unchanged name falls back to a
    // translated one.
    return type.displayName(countryCode, ctx).takeIf { it != type.displayName }
        ?: stringResource(type.stringResId)
}

/** Icon for a document type; the four common types use dedicated drawables. */
internal fun documentIcon(type: DocumentType): Int = when (type) {
    // Any other type falls back to the type's own iconResId.
    DocumentType.PASSPORT -> R.drawable.didit_ic_vf_doc_passport
    DocumentType.ID_CARD -> R.drawable.didit_ic_vf_doc_id_card
    DocumentType.DRIVERS_LICENSE -> R.drawable.didit_ic_vf_doc_driving_license
    DocumentType.RESIDENCE_PERMIT -> R.drawable.didit_ic_vf_doc_residence_permit
    else -> type.iconResId
}

/** An optional uppercase label above an outlined, rounded card holding the rows. */
@Composable
internal fun ChoiceGroup(
    label: String?,
    rows: @Composable () -> Unit,
) {
    // bodyGap separates the label from the card.
    Column(
        verticalArrangement = Arrangement.spacedBy(FlowDimens.bodyGap),
    horizontalAlignment = Alignment.Start,
    ) {
        // The label is uppercased at display time. A null label leaves only the card.
        label?.let {
            Text(
                text = it.uppercase(),
                style = FlowType.label,
                color = FlowColors.current.textSubtle,
            )
        }
        // Clipping comes before the background so the fill follows the 16dp corners, and the
        // border is drawn with the same shape on top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(FlowColors.current.surface)
                .border(1.dp, FlowColors.current.line, RoundedCornerShape(16.dp)),
            verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        ) {
            rows()
        }
    }
}

/**
 * The icon tile of a [ChoiceRow] — a 40dp surface-3 panel with 12dp corners
 * and a 20dp icon in the heading colour.
 */
@Composable
internal fun ChoiceTile(@DrawableRes id: Int) {
    // The tile has a fixed 40dp size, matching the lookup icon box above, so leading content lines
    // up across rows.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(FlowColors.current.surface3, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(id),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = FlowColors.current.heading,
        )
    }
}

/**
 * One clickable row: leading content, title (+ detail), and either the
 * [trailing] content or, when enabled, a chevron. Disabled rows are dimmed.
 * An optional divider line follows the row; a [recommended] row carries a pill saying so.
 */
@Composable
internal fun ChoiceRow(
    title: String,
    leading: @Composable () -> Unit,
    onClick: () -> Unit,
    detail: String? = null,
    enabled: Boolean = true,
    divider: Boolean = false,
    minHeight: Dp = 64.dp,
    trailing: (@Composable () -> Unit)? = null,
    recommended: Boolean = false,
) {
    // The outer Column lets the optional divider sit below the row at full width, outside the
    // row's padding and click area.
    Column {
        // The modifier order matters. Clickable comes before padding, so the padded area responds
        // to taps, and alpha dims every child of a disabled row, including its trailing content.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .alpha(if (enabled) 1f else 0.5f)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            leading()
            // Weight 1f lets the text take the remaining width, which pushes the pill and the
            // trailing content to the end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(text = title, style = FlowType.rowTitle, color = FlowColors.current.heading)
                detail?.let { Text(text = it, style = FlowType.rowText, color = FlowColors.current.textSubtle) }
            }
            // The recommended pill is placed before any trailing content or chevron.
            if (recommended) ChoicePill(stringResource(R.string.didit_doc_choice_recommended))
            // Trailing content is shown even on disabled rows. A disabled row without trailing
            // content gets no chevron, which signals that it cannot be opened.
            if (trailing != null) {
                trailing()
            } else if (enabled) {
                Icon(
                    painter = painterResource(R.drawable.didit_ic_vf_chevron_right),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = FlowColors.current.textSubtle,
                )
            }
        }
        // The divider is drawn only when requested. Callers pass true for every row except the
        // last, so the card's bottom edge stays clean.
        if (divider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(FlowColors.current.line),
            )
        }
    }
}

/** Small text on a fully rounded surface-3 pill. */
@Composable
internal fun ChoicePill(text: String) {
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends at any text
    // width.
    Text(
        text = text,
        modifier = Modifier
            .background(FlowColors.current.surface3, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = FlowType.small,
        color = FlowColors.current.textSubtle,
    )
}
