/*
 * Compose pieces shared by the investigator screens: a close-only top bar, a brand header,
 * message-thread bubbles with avatars, a multi-line details field with a character counter, and a
 * photo-attachment section. None of them hold state. Callers pass in the values and get edits back
 * through onValueChange, onAdd and onRemove. Colors come either from FlowColors.current or from
 * ThemeManager, and text styles from FlowType. PhotoError and the photo count together decide
 * which single note PhotoField shows, and adding is turned off once the count reaches maxCount.
 */
package me.didit.sdk.features.investigator.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.features.investigator.InvestigatorPhoto
import me.didit.sdk.features.investigator.PhotoError
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowTopBar
import me.didit.sdk.ui.components.VfLink
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.components.VfRow
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.components.formatFileSize
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

// ── Tokens & small pieces shared across the investigator screens ───────────

private val BRAND_TILE = Color(0xFF141414)

/** The body style for fields and messages. */
internal val bodyStyle get() = FlowType.sheetText

/** The small caption / helper style. */
internal val noteStyle get() = FlowType.caption

/** Top bar with a close button for the investigator screens. */
@Composable
internal fun InvestigatorBar(onClose: () -> Unit) {
    // Passes null for onBack, so these screens supply only the close callback.
    FlowTopBar(onBack = null, onClose = onClose)
}

/** The "brand" cluster: the host's logo at 28dp, or an initials tile when no logo URL is set,
 *  beside a name title and a caption. */
@Composable
internal fun InvestigatorBrand(name: String, subtitle: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The real logo is used only when ThemeManager has a logo URL. Otherwise a 36dp dark tile
        // stands in for it.
        if (ThemeManager.displayLogoUrl == null) {
            Box(
                modifier = Modifier.size(36.dp).background(BRAND_TILE, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // initials splits on single spaces, drops blank pieces and uppercases the first
                // character of each remaining word. With count = 1, "jane  doe" gives "J". A blank
                // name leaves the tile empty.
                Text(initials(name, count = 1), color = Color.White, style = FlowType.rowTitle.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
            }
        } else {
            AppLogo(height = 28.dp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
            Text(name, color = FlowColors.current.heading, style = FlowType.rowTitle)
            Text(subtitle, color = FlowColors.current.textSubtle, style = FlowType.caption)
        }
    }
}

/** Initials from the first [count] words of a name, uppercased. */
internal fun initials(name: String, count: Int = 2): String =
    name.split(' ').filter { it.isNotBlank() }.take(count).joinToString("") { it.take(1) }.uppercase()

/**
 * One message in the thread: avatar + bubble. `mine` = the user's outbound message (avatar on the right,
 * accentSoft bubble) vs an inbound one (avatar on the left, surface2 bubble). The bubble shows the author +
 * timestamp, the body, and any attachments (a file icon each).
 */
@Composable
internal fun MessageBubble(
    author: String,
    time: String,
    text: String?,
    attachments: List<String>,
    mine: Boolean,
    avatar: @Composable () -> Unit,
) {
    val bubble: @Composable () -> Unit = {
        val bg = if (mine) FlowColors.current.accentSoft else FlowColors.current.surface2
        Column(
            modifier = Modifier
                .widthIn(max = 270.dp)
                .background(bg, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The author and time header always shows, even when the message has no text.
            Text("$author · $time", color = FlowColors.current.textSubtle, style = FlowType.caption)
            // A null or empty body is skipped, so a message with only attachments has no blank
            // text line.
            text?.takeIf { it.isNotEmpty() }?.let {
                Text(it, color = FlowColors.current.heading, style = FlowType.sheetText)
            }
            attachments.forEach { name ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description, so accessibility services read only the
                    // file name beside it.
                    Icon(painterResource(R.drawable.didit_ic_flow_file_text), null, modifier = Modifier.size(14.dp), tint = FlowColors.current.textSubtle)
                    Text(name, color = FlowColors.current.text, style = FlowType.caption)
                }
            }
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, alignment = if (mine) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // For outbound messages the bubble comes first, so the avatar ends up outermost on the
        // right.
        if (mine) { bubble(); avatar() } else { avatar(); bubble() }
    }
}

/** The small avatar circle — initials OR an icon. */
@Composable
internal fun AvatarTile(
    text: String? = null,
    @DrawableRes iconRes: Int? = null,
) {
    Box(
        modifier = Modifier.size(32.dp).background(FlowColors.current.surface3, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // If both text and iconRes are given, the text wins. If neither is given, the circle is
        // drawn empty.
        when {
            text != null -> Text(text, color = FlowColors.current.heading, style = FlowType.rowTitle.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 12.sp))
            iconRes != null -> Icon(painterResource(iconRes), null, modifier = Modifier.size(16.dp), tint = FlowColors.current.heading)
        }
    }
}

/**
 * A per-field validation message, announced as an assertive live region.
 */
@Composable
internal fun FieldError(text: String, modifier: Modifier = Modifier, style: TextStyle = noteStyle, align: TextAlign? = null) {
    // An assertive live region asks accessibility services to announce the message as soon as it
    // appears or changes, ahead of other pending speech.
    Text(
        text,
        color = FlowColors.current.dangerText,
        textAlign = align,
        modifier = modifier.semantics { liveRegion = LiveRegionMode.Assertive },
        style = style,
    )
}

/**
 * The details field: a label, a multi-line input, a character counter and an optional error.
 */
@Composable
internal fun MessageField(
    label: String,
    value: String,
    maxLength: Int,
    errorMessage: String?,
    enabled: Boolean,
    onValueChange: (String) -> Unit,
) {
    // Background and border both use this one shape so their corners match.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM), horizontalAlignment = Alignment.Start) {
        Text(
            text = label,
            color = ThemeManager.surface1,
            style = noteStyle.copy(fontWeight = FontWeight.Medium),
            modifier = Modifier.padding(start = DiditDimensions.spacingSM),
        )
        // maxLength only feeds the counter below. Every edit goes to onValueChange unchanged, so
        // any cap on length is up to the caller.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            textStyle = bodyStyle.copy(color = ThemeManager.pillText),
            cursorBrush = SolidColor(ThemeManager.pillText),
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 112.dp)
                .background(ThemeManager.surface2, shape)
                .border(2.dp, ThemeManager.surface2, shape)
                .padding(DiditDimensions.spacingMD)
                .semantics {
                    // BasicTextField has no label slot, so the label is exposed through semantics
                    // instead.
                    contentDescription = label
                    errorMessage?.let { error(it) }
                },
        )
        // The counter is formatted from the current length and the limit. For example, 42 typed
        // characters with maxLength 500 pass (42, 500) to the string resource.
        Text(
            text = stringResource(R.string.didit_investigator_characters, value.length, maxLength),
            color = ThemeManager.secondary,
            textAlign = TextAlign.End,
            style = noteStyle,
            modifier = Modifier.fillMaxWidth(),
        )
        errorMessage?.let { FieldError(it) }
    }
}

/**
 * The photo attachments: a [VfList] with one row per photo (name + size, and a remove button),
 * a REVIEW [VfNote] for the current error, the "Add photo" link and an optional hint.
 * Sizes are formatted with the default locale.
 */
@Composable
internal fun ColumnScope.PhotoField(
    photos: List<InvestigatorPhoto>,
    maxCount: Int,
    enabled: Boolean,
    error: PhotoError?,
    showHint: Boolean,
    onAdd: () -> Unit,
    onRemove: (InvestigatorPhoto) -> Unit,
) {
    // The default locale is read once per composition and used for every photo's size text.
    val locale = Locale.getDefault()

    // With no photos the list is left out entirely, and only the note, link and hint remain.
    if (photos.isNotEmpty()) {
        VfList {
            photos.forEach { photo ->
                row {
                    // The size shown is the byte count of the photo's data in memory, e.g.
                    // photo.bytes.size.
                    VfRow(photo.name, formatFileSize(photo.bytes.size, locale), leading = {
                        Icon(
                            painterResource(R.drawable.didit_ic_flow_file_text),
                            null,
                            Modifier.size(16.dp),
                            tint = FlowColors.current.textSubtle,
                        )
                    }, trailing = {
                        IconButton(onClick = { onRemove(photo) }, enabled = enabled) {
                            // The description includes the photo name, so each remove button is
                            // told apart by screen readers.
                            Icon(
                                painterResource(R.drawable.didit_ic_flow_x),
                                stringResource(R.string.didit_investigator_remove_photo, photo.name),
                                Modifier.size(18.dp),
                                tint = FlowColors.current.accent,
                            )
                        }
                    })
                }
            }
        }
    }

    // A type or size error outranks the count-limit note so it's not masked.
    val shownError = when {
        // Some worked cases. SIZE with 3 of 3 photos shows SIZE. No error with 3 of 3 shows COUNT.
        // No error with 1 of 3 shows nothing. COUNT with 1 of 3 still shows COUNT.
        error != null && error != PhotoError.COUNT -> error
        photos.size >= maxCount || error == PhotoError.COUNT -> PhotoError.COUNT
        else -> null
    }
    if (shownError != null) {
        val message = when (shownError) {
            PhotoError.TYPE -> stringResource(R.string.didit_investigator_photo_type_error)
            PhotoError.SIZE -> stringResource(R.string.didit_investigator_photo_size_error)
            // maxCount both picks the plural form and fills the number into the text.
            PhotoError.COUNT -> pluralStringResource(R.plurals.didit_investigator_photo_limit, maxCount, maxCount)
        }
        VfNote(message, icon = R.drawable.didit_ic_flow_alert, tone = FlowMarkTone.REVIEW)
    }

    // The link turns off when the whole field is disabled or the photo count has reached maxCount.
    // onAdd cannot fire past the limit from here.
    AddPhotoLink(enabled = enabled && photos.size < maxCount, onClick = onAdd)

    if (showHint) {
        VfSmall(stringResource(R.string.didit_investigator_photo_hint))
    }
}

/**
 * The inline "Add photo" link with a plus icon, left-aligned in the attachments column.
 */
@Composable
private fun ColumnScope.AddPhotoLink(enabled: Boolean, onClick: () -> Unit) {
    // Modifier.align(Alignment.Start) keeps the link on the left even if the enclosing column
    // centers its children.
    VfLink(
        text = stringResource(R.string.didit_investigator_add_photo),
        onClick = onClick,
        modifier = Modifier.align(Alignment.Start),
        icon = R.drawable.didit_ic_vf_plus,
        enabled = enabled,
    )
}
