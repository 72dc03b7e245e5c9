/*
 * Shows a full-height bottom sheet where the user picks a country from a searchable list.
 * CountrySelectionModal owns the search text and derives the displayed list from it. It then shows
 * one of three things: a no-countries view, a no-results view or the list. CountryList draws an
 * optional pinned preselected row, an optional "all" header and one row per country. It also
 * tracks which unsupported row has its explanation open. Tapping an enabled supported row reports
 * the country and then closes the sheet, while tapping an unsupported main-list row only toggles
 * that explanation.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.bottomFadingEdge
import me.didit.sdk.ui.components.companyName
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/** Bottom sheet for selecting a document issuing country. */
@Composable
public fun CountrySelectionModal(
    countries: List<Country>,
    selectedCountry: Country?,
    preselectedCountry: Country? = null,
    onCountrySelected: (Country) -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    listsUnsupported: Boolean = false,
    isCountryEnabled: (Country) -> Boolean = { true },
    disabledLabel: String? = null,
) {
    // Starts empty, so the pinned preselected row is visible when the sheet first opens.
    var searchText by remember { mutableStateOf("") }
    // Built from the caller's countries, not from listToShow. When listsUnsupported swaps in
    // Country.all(), any code not in countries becomes an unsupported row. When it is false, every
    // displayed row is supported.
    val supportedCodes = remember(countries) { countries.map { it.code }.toSet() }
    // Keyed on both inputs, so toggling listsUnsupported or passing a new list rebuilds the source
    // list and, through the keys below, the filtered list.
    val listToShow = remember(countries, listsUnsupported) {
        if (listsUnsupported) Country.all() else countries
    }
    // The remember keys recreate the derived state whenever the query, source list or preselected
    // country changes. Search runs first, and the preselected country is removed only when the
    // query is empty. Example: with FR preselected and no query, FR is dropped from the main list
    // because it is drawn pinned above. After typing "fr" the pinned row is hidden, so FR can
    // return as an ordinary match.
    val displayed by remember(searchText, listToShow, preselectedCountry) {
        derivedStateOf {
            var filtered = listToShow
            if (searchText.isNotEmpty()) {
                // Matching is delegated to Country.search, applied to the current source list
                // rather than to the whole catalogue.
                filtered = Country.search(searchText, filtered)
            }
            if (searchText.isEmpty() && preselectedCountry != null) {
                filtered = filtered.filter { it.code != preselectedCountry.code }
            }
            filtered
        }
    }

    // A height fraction of 1f makes the sheet take the full height. Together with
    // statusBarsPadding below, this keeps the header clear of the status bar.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = FlowColors.current.ground,
        fillMaxHeightFraction = 1f,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding(),
        ) {
            // A null title falls back to the localized default heading.
            ModalHeader(
                title = title ?: stringResource(R.string.didit_document_select_country),
                onDismiss = onDismiss,
            )
            // Each keystroke updates searchText, which recomputes displayed on the next read.
            SearchField(
                text = searchText,
                onTextChange = { searchText = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 8.dp),
            )
            // The first branch tests the caller's countries, so an empty input shows
            // NoCountriesView even when listsUnsupported would have listed the full catalogue. In
            // the list branch, the preselected country is passed only while the query is empty.
            // This matches the filtering above, so the country appears in one place at a time.
            // Selection callbacks fire onCountrySelected before onDismiss.
            when {
                countries.isEmpty() -> NoCountriesView(modifier = Modifier.weight(1f))
                // When a preselected country is given and there is no search text, an empty
                // displayed list does not switch to the empty-search view. Without search text the
                // preselected row is still drawn above it.
                displayed.isEmpty() && (preselectedCountry == null || searchText.isNotEmpty()) ->
                    EmptySearchView(modifier = Modifier.weight(1f))
                else -> CountryList(
                    countries = displayed,
                    supportedCodes = supportedCodes,
                    showAllHeader = listsUnsupported,
                    selectedCountry = selectedCountry,
                    preselectedCountry = preselectedCountry.takeIf { searchText.isEmpty() },
                    isCountryEnabled = isCountryEnabled,
                    disabledLabel = disabledLabel,
                    onCountrySelected = {
                        onCountrySelected(it)
                        onDismiss()
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 32.dp),
                )
            }
        }
    }
}

/**
 * Draws a grabber bar above a header row. The row has a close button at the start, a centred title
 * and an empty 32dp spacer at the end.
 */
@Composable
private fun ModalHeader(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            // RoundedCornerShape(50) is a percentage, so the 36x5dp grabber gets fully rounded
            // ends.
            Box(
                modifier = Modifier
                    .size(width = 36.dp, height = 5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.sheetGrabber),
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The whole 32dp circle is clickable and calls the same onDismiss the sheet uses for
            // its own dismiss request.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(32.dp)
                    .clip(RoundedCornerShape(50))
                    .background(FlowColors.current.surface3)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.didit_common_close),
                    modifier = Modifier.size(16.dp),
                    tint = ThemeManager.pillText,
                )
            }
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                color = FlowColors.current.heading,
                style = FlowType.sheetTitle,
            )
            // Matches the close button's 32dp size on the opposite side as a visual counterweight
            // to it.
            Spacer(Modifier.align(Alignment.CenterEnd).size(32.dp))
        }
    }
}

/**
 * A controlled single-line field. The value always comes from the caller, so the text changes only
 * when onTextChange feeds a new value back in.
 */
@Composable
private fun SearchField(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape is used for clipping, background and border, so the 2dp border and the fill
    // share one outline.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)
    // With TextStyle.merge, any value set in FlowType.lede takes precedence over the pillText
    // colour given here.
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        textStyle = TextStyle(color = ThemeManager.pillText).merge(FlowType.lede),
        singleLine = true,
        cursorBrush = SolidColor(ThemeManager.panel),
        modifier = modifier,
        decorationBox = { innerTextField ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(FlowColors.current.surface3, shape)
                    .border(width = 2.dp, color = FlowColors.current.surface3, shape = shape)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    modifier = Modifier.size(36.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.placeholder,
                    )
                }
                // The placeholder and the inner text field share a TopStart box. The placeholder
                // sits under the cursor and is removed as soon as any text exists.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (text.isEmpty()) {
                        Text(
                            text = stringResource(R.string.didit_country_search_placeholder),
                            color = ThemeManager.placeholder,
                            style = FlowType.lede,
                        )
                    }
                    innerTextField()
                }
                // The clear button appears only with text. Clearing sends an empty string upward,
                // which also brings back the pinned preselected row in the modal.
                if (text.isNotEmpty()) {
                    IconButton(
                        onClick = { onTextChange("") },
                        modifier = Modifier.size(24.dp),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = ThemeManager.placeholder,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Renders the scrolling list and owns the open-explanation state and the bottom fade. It hands a
 * plain click callback to each row.
 */
@Composable
private fun CountryList(
    countries: List<Country>,
    supportedCodes: Set<String>,
    showAllHeader: Boolean,
    selectedCountry: Country?,
    preselectedCountry: Country?,
    isCountryEnabled: (Country) -> Boolean,
    disabledLabel: String?,
    onCountrySelected: (Country) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shared with atEnd, which reads this state's layout info to decide whether the fade is drawn.
    val listState = rememberLazyListState()
    // Code of the unsupported country whose "not accepted" reason is shown
    var disabledMsgCode by remember { mutableStateOf<String?>(null) }
    // True only when the last laid-out item is the final item. For example, with 20 items, seeing
    // index 19 gives true. With no items, lastVisible is null, so the result is false and the fade
    // stays visible.
    val atEnd by remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            val total = listState.layoutInfo.totalItemsCount
            lastVisible != null && lastVisible.index == total - 1
        }
    }
    // The list sits inside a Box so the caller's weight and padding modifier applies to the list
    // container.
    Box(modifier = modifier) {
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxSize()
                .bottomFadingEdge(
                    color = FlowColors.current.ground,
                    visible = !atEnd,
                ),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Three items make up the pinned block: header, row and divider. Only the row's key
            // includes the code.
            if (preselectedCountry != null) {
                // Its top padding grows to 8dp when the "all" header follows, which spaces the two
                // headers apart.
                item(key = "preselected_header") {
                    Text(
                        text = stringResource(R.string.didit_country_preselected_header),
                        modifier = Modifier.padding(top = if (showAllHeader) 8.dp else 4.dp, bottom = 4.dp),
                        color = FlowColors.current.textSubtle,
                        style = FlowType.small,
                    )
                }
                // Prefixing the key keeps it distinct from the same country's bare-code key in the
                // main list. No isSupported value is passed, so this row uses the default of true.
                // It never shows the not-supported pill, and tapping it selects the country
                // whenever it is enabled.
                item(key = "preselected_${preselectedCountry.code}") {
                    CountryListItem(
                        country = preselectedCountry,
                        onClick = { onCountrySelected(preselectedCountry) },
                        enabled = isCountryEnabled(preselectedCountry),
                        disabledLabel = disabledLabel,
                        isSelected = selectedCountry?.code == preselectedCountry.code,
                    )
                }
                item(key = "preselected_divider") {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp)
                            .height(1.dp)
                            .background(FlowColors.current.surface3),
                    )
                }
            }
            // Shown only when unsupported countries are listed, labelling the full catalogue below
            // the pinned block.
            if (showAllHeader) {
                item(key = "all_header") {
                    Text(
                        text = stringResource(R.string.didit_country_all_header),
                        modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
                        color = FlowColors.current.textSubtle,
                        style = FlowType.small,
                    )
                }
            }
            // Keys are country codes, so row identity follows each country as filtering reorders
            // or removes rows.
            items(
                count = countries.size,
                key = { countries[it].code },
            ) { index ->
                val itemCountry = countries[index]
                // Checks against the caller's original codes, not the displayed list.
                val isSupported = itemCountry.code in supportedCodes
                CountryListItem(
                    country = itemCountry,
                    onClick = {
                        if (isSupported) {
                            onCountrySelected(itemCountry)
                        } else {
                            // A tap on the row already open closes its explanation, and a tap on
                            // another unsupported row moves it there, so at most one is open. Rows
                            // rejected by isCountryEnabled never reach this, because their
                            // clickable modifier is disabled.
                            disabledMsgCode = if (disabledMsgCode == itemCountry.code) null else itemCountry.code
                        }
                    },
                    enabled = isCountryEnabled(itemCountry),
                    disabledLabel = disabledLabel,
                    isSupported = isSupported,
                    showNotAcceptedDescription = disabledMsgCode == itemCountry.code,
                    isSelected = selectedCountry?.code == itemCountry.code,
                )
            }
        }
    }
}

/**
 * One row: a flag, the country name with an optional explanation, and a trailing badge or check
 * mark. Dimming, badge and check are driven by supported, enabled and selected together.
 */
@Composable
internal fun CountryListItem(
    country: Country,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    disabledLabel: String? = null,
    isSupported: Boolean = true,
    showNotAcceptedDescription: Boolean = false,
    isSelected: Boolean = false,
) {
    // The clip comes before clickable, so the ripple is confined to the 8dp rounded shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Flags are looked up by the lowercased alpha-2 code. The flag and name both drop to 0.5
        // alpha when the row is unsupported or disabled.
        RemoteFlagView(
            countryCode = country.alpha2Code.lowercase(),
            size = 20.dp,
            modifier = Modifier.alpha(if (isSupported && enabled) 1f else 0.5f),
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = country.name,
                modifier = Modifier.alpha(if (isSupported && enabled) 1f else 0.5f),
                color = if (isSelected) FlowColors.current.heading else FlowColors.current.textSubtle,
                style = FlowType.lede,
            )
            // When companyName() yields a name, the reason string includes it. Otherwise the
            // generic string is used with only the country name.
            if (showNotAcceptedDescription) {
                val companyName = companyName()
                val welcomeReason = companyName?.let {
                    stringResource(R.string.didit_doc_country_not_accepted_reason, it, country.name)
                }
                // The polite live region lets accessibility services announce the reason when a
                // tap makes it appear.
                Text(
                    text = welcomeReason
                        ?: stringResource(R.string.didit_doc_country_not_accepted_reason_generic, country.name),
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = FlowColors.current.textSubtle,
                    style = FlowType.input,
                )
            }
        }
        // A badge is shown for unsupported rows, or for disabled rows when a label is supplied. A
        // disabled row without a label shows no badge and can still show the check.
        if (!isSupported || (!enabled && disabledLabel != null)) {
            Text(
                text = when {
                    // When both conditions hold, the caller's disabled label is shown instead of
                    // the not-supported text.
                    !enabled && disabledLabel != null -> disabledLabel
                    else -> stringResource(R.string.didit_doc_country_not_supported)
                },
                modifier = Modifier
                    .background(FlowColors.current.surface3, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                color = FlowColors.current.textSubtle,
                style = FlowType.small,
            )
        } else if (isSelected) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_vf_check),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = FlowColors.current.heading,
            )
        }
    }
}

/**
 * Shown when a search, or an empty list with no pinned row, leaves nothing to display: a large
 * search icon, a heading and a hint.
 */
@Composable
private fun EmptySearchView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = ThemeManager.surface1,
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.didit_country_no_results),
            color = FlowColors.current.heading,
            style = FlowType.sheetTitle,
        )
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.didit_country_try_different_search),
            color = FlowColors.current.textSubtle,
            style = FlowType.lede,
        )
    }
}

/**
 * Shown when the caller passed no countries at all, whatever the query.
 */
@Composable
private fun NoCountriesView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = stringResource(R.string.didit_document_no_countries),
            color = FlowColors.current.textSubtle,
            style = FlowType.lede,
        )
    }
}
