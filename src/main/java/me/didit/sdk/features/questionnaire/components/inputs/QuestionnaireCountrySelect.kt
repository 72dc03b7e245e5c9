/*
 * Shows a tappable field with the chosen country's flag and name, or a placeholder, and opens a
 * bottom sheet with a searchable list of every ISO country when tapped. QuestionnaireCountrySelect
 * holds only the sheet's open flag. The selected code stays with the caller and comes back through
 * onCountryChange, which also closes the sheet. CountrySheet holds the search query, filters the
 * name-sorted country list and passes it to CountryListBox, which pins the current choice on top
 * while the query is empty. Most of the styles and shapes at the top are composable getters, so
 * they re-read ThemeManager or FlowType on each use.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shared by the search field text and the country rows; each use adds its own colour through copy.
 */
private val CountryRowTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = 20.sp
)

/**
 * Both shapes come from ThemeManager.radiusButton; as composable getters they build a new shape
 * from the current theme on each access.
 */
private val PanelInnerRadius: RoundedCornerShape
    @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)

private val TriggerButtonRadius: RoundedCornerShape
    @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)

private val TriggerLabelStyle: TextStyle
    @Composable get() = FlowType.lede.copy(color = ThemeManager.pillText)

/**
 * A plain getter, so every read builds a fresh TextStyle; letter spacing goes through
 * FlowType.tracking rather than being used raw.
 */
val SheetTitleStyle: TextStyle
    get() = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = FlowType.tracking((-0.4).sp),
        lineHeight = 24.sp
    )

/**
 * Built the same way as SheetTitleStyle, with a fresh TextStyle on each read and tracking through
 * FlowType.tracking.
 */
val CurrentLocationLabelStyle: TextStyle
    get() = TextStyle(
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = FlowType.tracking(0.18.sp),
        lineHeight = 11.sp
    )

private val GrabberColor: Color
    @Composable get() = ThemeManager.surface1

/**
 * An empty selectedCountryCode means nothing is chosen. A blank sheetTitle, including a blank
 * question.title, falls back to a string resource when the sheet opens.
 */
@Composable
internal fun QuestionnaireCountrySelect(
    question: QuestionnaireQuestion,
    selectedCountryCode: String,
    onCountryChange: (String) -> Unit,
    sheetTitle: String = question.title
) {
    // Kept with remember, so it survives recomposition but is reset to closed if this composable
    // leaves composition.
    var showSheet by remember { mutableStateOf(false) }
    // Null rather than a name when no code is set, so the fallback chain below can move on to the
    // placeholder.
    val selectedName = if (selectedCountryCode.isNotEmpty()) CountryUtils.getCountryName(selectedCountryCode) else null
    val triggerShape = TriggerButtonRadius

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(triggerShape)
            .background(ThemeManager.surface2)
            .clickable { showSheet = true }
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 makes this inner row take all width left over by the spacer and chevron, so the
        // chevron sits at the trailing edge.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (selectedCountryCode.isNotEmpty()) {
                RemoteFlagView(countryCode = selectedCountryCode, size = 20.dp)
            }
            // Tried in order: the country name, the question's placeholder, then the built-in
            // string. For example, an empty code with a null placeholder shows the resource text.
            val triggerText = selectedName
                ?: question.placeholder
                ?: stringResource(R.string.didit_questionnaire_placeholder_country)
            // With fill set to false, a short name keeps its natural width, while a long one is
            // capped at the remaining space and ellipsized on one line.
            Text(
                text = triggerText,
                modifier = Modifier.weight(1f, fill = false),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TriggerLabelStyle
            )
        }
        Spacer(modifier = Modifier.width(16.dp))
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.pillText
        )
    }

    // The sheet is composed only while the flag is set. A dismiss gesture, the close button or
    // picking a country each clear it, which also drops the sheet's search state.
    if (showSheet) {
        SdkBottomSheet(
            onDismissRequest = { showSheet = false },
            containerColor = ThemeManager.background
        ) {
            // The country callback is wrapped so the caller is told first and the sheet closes
            // afterwards.
            CountrySheet(
                title = sheetTitle.ifBlank { stringResource(R.string.didit_questionnaire_country_select_title) },
                selectedCountryCode = selectedCountryCode,
                onClose = { showSheet = false },
                onCountryChange = {
                    onCountryChange(it)
                    showSheet = false
                }
            )
        }
    }
}

// region Country search sheet

@Composable
private fun ColumnScope.CountrySheet(
    title: String,
    selectedCountryCode: String,
    onClose: () -> Unit,
    onCountryChange: (String) -> Unit
) {
    // Starts empty each time the sheet opens, because CountrySheet leaves composition whenever the
    // sheet closes.
    var query by remember { mutableStateOf("") }
    // Built once per opening as (code, display name) pairs and sorted by the name, not the code,
    // so the order follows the names CountryUtils returns.
    val countries = remember {
        Locale.getISOCountries()
            .map { it to CountryUtils.getCountryName(it) }
            .sortedBy { it.second }
    }

    // The match is a case-insensitive substring of either the name or the code. For example, the
    // query "de" keeps the pair whose code is "DE" and any name containing "de". It is recomputed
    // only when the query changes.
    val baseList = remember(query, countries) {
        if (query.isNotEmpty()) {
            countries.filter { (code, name) ->
                name.contains(query, ignoreCase = true) || code.contains(query, ignoreCase = true)
            }
        } else countries
    }

    // The selected country is shown as a header row while no search is active
    val showPreselected = selectedCountryCode.isNotEmpty() && query.isEmpty()
    // While the header row shows the selection, that code is removed here so it is not listed
    // twice. Once a search is typed, the header goes away and the country returns to its sorted
    // place.
    val listToDisplay = remember(baseList, showPreselected, selectedCountryCode) {
        if (showPreselected) {
            baseList.filterNot { it.first == selectedCountryCode }
        } else baseList
    }

    // Grabber
    Box(modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp), contentAlignment = Alignment.Center) {
        // A small rounded bar centred above the header, drawn in GrabberColor.
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(5.dp)
                .clip(CircleShape)
                .background(GrabberColor)
        )
    }

    // Header
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The close button is pinned to the start edge, while the title spans the full width with
        // centred text.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(32.dp)
                .clip(CircleShape)
                .background(ThemeManager.surface2)
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.didit_common_close),
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.pillText
            )
        }
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth().align(Alignment.Center),
            style = SheetTitleStyle,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center
        )
    }

    // Search + list
    Column(modifier = Modifier.fillMaxWidth().weight(1f).padding(bottom = 12.dp)) {
        // Search field
        SearchField(value = query, onValueChange = { query = it })

        androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))

        // Country list
        if (baseList.isEmpty()) {
            // The check uses baseList, and the full ISO list is never filtered without a query. So
            // this message appears only when a search matches nothing, not when the only country
            // is pulled out for the header.
            EmptyResults(modifier = Modifier.weight(1f))
        } else {
            // Weight 1 gives the list the rest of the sheet's height, so it scrolls inside the
            // sheet instead of growing past it.
            CountryListBox(
                modifier = Modifier.weight(1f),
                preselected = showPreselected,
                selectedCode = selectedCountryCode,
                list = listToDisplay,
                onCountryChange = onCountryChange
            )
        }
    }
}

/**
 * Stateless. The caller owns the text and receives each edit through onValueChange.
 */
@Composable
private fun SearchField(value: String, onValueChange: (String) -> Unit) {
    val inputShape = PanelInnerRadius
    // The horizontal padding of 32dp matches the list's padding, so the field and the rows line
    // up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .clip(inputShape)
            .background(color = ThemeManager.surface2, shape = inputShape)
            .border(2.dp, ThemeManager.surface2, inputShape)
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(36.dp), contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ThemeManager.surface1
            )
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(4.dp))
        // The decoration box draws the hint only while the value is empty. inner() then draws the
        // real text and cursor over it.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            textStyle = CountryRowTextStyle.copy(color = ThemeManager.pillText),
            singleLine = true,
            modifier = Modifier.weight(1f),
            cursorBrush = SolidColor(ThemeManager.button1),
            decorationBox = { inner ->
                Box {
                    if (value.isEmpty()) {
                        Text(
                            text = stringResource(R.string.didit_questionnaire_country_search),
                            style = CountryRowTextStyle.copy(color = ThemeManager.placeholder)
                        )
                    }
                    inner()
                }
            }
        )
    }
}

/**
 * Fills whatever height its modifier gives it and centres one message in that space.
 */
@Composable
private fun EmptyResults(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = stringResource(R.string.didit_questionnaire_no_results),
            style = TextStyle(
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Medium
            ),
            color = ThemeManager.surface1
        )
    }
}

/**
 * Expects list to already exclude selectedCode whenever preselected is true, so the header and a
 * row never share a country.
 */
@Composable
private fun CountryListBox(
    modifier: Modifier = Modifier,
    preselected: Boolean,
    selectedCode: String,
    list: List<Pair<String, String>>,
    onCountryChange: (String) -> Unit
) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        val listState = rememberLazyListState()
        // True once the last item is fully visible; hides the bottom fade
        val isAtEnd by remember {
            derivedStateOf {
                val layoutInfo = listState.layoutInfo
                val lastItem = layoutInfo.visibleItemsInfo.lastOrNull()
                // True only when an item is visible, the list is not empty, the last visible item
                // is the final index and its bottom edge is within the viewport. For example, with
                // a header and 250 countries there are 251 items, so index 250 must be fully on
                // screen. derivedStateOf limits recomposition to the moments this boolean flips.
                lastItem != null && layoutInfo.totalItemsCount != 0 &&
                    lastItem.index >= layoutInfo.totalItemsCount - 1 &&
                    lastItem.offset + lastItem.size <= layoutInfo.viewportEndOffset
            }
        }
        LazyColumn(
            state = listState,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp)
        ) {
            if (preselected) {
                // The fixed header key and the "c-" prefix on country keys keep every LazyColumn
                // key distinct. Compose rejects duplicate keys.
                item(key = "preselected_header") {
                    CountryRow(
                        code = selectedCode,
                        name = CountryUtils.getCountryName(selectedCode),
                        onClick = { onCountryChange(selectedCode) }
                    )
                }
            }
            // Keys use the country code, so a row keeps its item state when filtering shifts its
            // index.
            items(
                count = list.size,
                key = { index -> "c-${list[index].first}" },
                contentType = { null }
            ) { index ->
                val country = list[index]
                CountryRow(
                    code = country.first,
                    name = country.second,
                    onClick = { onCountryChange(country.first) }
                )
            }
        }
        // Drawn after the LazyColumn so it sits on top: a 40dp gradient from transparent to the
        // background over the bottom of the list. Before the first layout no items are visible, so
        // the fade shows until the end is reached.
        if (!isAtEnd) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(40.dp)
                    .background(
                        Brush.verticalGradient(
                            listOf(ThemeManager.background.copy(alpha = 0f), ThemeManager.background)
                        )
                    )
            )
        }
    }
}

/**
 * Used for both the pinned header row and each list row. The clip comes before clickable so the
 * press ripple follows the rounded shape.
 */
@Composable
internal fun CountryRow(code: String, name: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PanelInnerRadius)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        RemoteFlagView(countryCode = code, size = 20.dp)
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            style = CountryRowTextStyle.copy(color = ThemeManager.secondary),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

// endregion
