/*
 * Shows a bottom sheet where the user picks which PhoneChannel a phone code is sent through, and
 * supplies the per-channel icon, tint and label that other screens can reuse. ChannelSelector
 * draws a title row and one ChannelRow per channel, marking the row equal to selectedChannel.
 * Tapping a row reports the channel to onSelect and then closes the sheet through onDismiss. Each
 * row is built from channelIconRes, channelIconColor, the label extension and
 * SelectionRadioIndicator, all reading colours from ThemeManager at composition time.
 */
package me.didit.sdk.features.phone.components

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless: the caller owns the current selection and must pass a new selectedChannel to move the
 * highlight, since tapping only reports through the callbacks. An empty channels list gives an
 * empty box under the title.
 */
@Composable
fun ChannelSelector(
    channels: List<PhoneChannel>,
    selectedChannel: PhoneChannel,
    onSelect: (PhoneChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ThemeManager.background,
        fillMaxHeightFraction = 0.5f,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Title row
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = DiditDimensions.spacingMD),
            ) {
                // Centred in the Box while the close button is aligned to CenterEnd, so the titles
                // stay centred on the sheet whatever the button's width.
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.didit_contact_send_by),
                        color = ThemeManager.primary,
                        style = DiditTypography.headline,
                    )
                    Text(
                        stringResource(R.string.didit_contact_channel_sheet_hint),
                        color = ThemeManager.secondary,
                        style = DiditTypography.caption,
                    )
                }
                // Close button
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .padding(end = DiditDimensions.spacingLG)
                        .size(30.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The 30dp box around this icon is the tap target that calls onDismiss, the
                    // same callback the sheet gets as onDismissRequest.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(14.dp),
                        tint = ThemeManager.surface1,
                    )
                }
            }

            // Channel list container
            val listShape = RoundedCornerShape(ThemeManager.radiusButton)
            // Clipped to listShape before the background, so the rounded corners also cut off any
            // row highlight that reaches the edge.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(bottom = DiditDimensions.spacingXXL)
                    .clip(listShape)
                    .background(ThemeManager.surface2, listShape),
                contentAlignment = Alignment.TopStart,
            ) {
                // selectableGroup lets accessibility services treat the rows inside as one radio
                // group.
                Column(
                    modifier = Modifier.padding(DiditDimensions.spacingMD).selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (channel in channels) {
                        // A row is selected by equality with selectedChannel, so at most one row
                        // shows as selected when channels has no duplicates. The click reports the
                        // choice before closing the sheet.
                        ChannelRow(
                            channel = channel,
                            selected = channel == selectedChannel,
                            onClick = {
                                onSelect(channel)
                                onDismiss()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Plain function, so it can be called outside composition. It reads ThemeManager on every call and
 * is not remembered.
 */
fun channelIconColor(channel: PhoneChannel): Color =
    if (channel == PhoneChannel.WHATSAPP && (ThemeManager.isDiditDark || ThemeManager.isDarkLook)) {
        // WhatsApp gets this fixed colour only when either dark flag is set; it ignores
        // channel.iconColor.
        Color(0xFF25D366)
    } else {
        // parseColor throws on a string it cannot read, and any exception falls back to the
        // theme's secondary colour instead of failing the row. For example, WhatsApp with both
        // dark flags false goes down this path.
        try {
            Color(AndroidColor.parseColor(channel.iconColor))
        } catch (_: Exception) {
            ThemeManager.secondary
        }
    }

@Composable
private fun ChannelRow(
    channel: PhoneChannel,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Resolved on each recomposition of the row, which is cheap because both are plain lookups.
    val iconRes = channelIconRes(channel)
    val iconColor = channelIconColor(channel)
    val rowShape = RoundedCornerShape(ThemeManager.radiusButton)

    // The clip comes before background and selectable, so both the 6% pillText highlight and the
    // press feedback follow the rounded row shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(
                color = if (selected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent,
                shape = rowShape
            )
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The null contentDescription leaves the label next to it as the only spoken text for the
        // row.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = iconColor,
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
        // weight(1f) takes the leftover width, pushing the radio indicator to the row's end.
        Text(
            text = channel.label(),
            modifier = Modifier.weight(1f),
            color = ThemeManager.pillText,
            style = DiditTypography.body,
        )

        // Radio indicator
        SelectionRadioIndicator(selected)
    }
}

/**
 * Only SMS and VOICE use localized strings. Every other channel shows displayName as it is.
 */
@Composable
fun PhoneChannel.label(): String = when (this) {
    PhoneChannel.SMS -> stringResource(R.string.didit_phone_channel_sms)
    PhoneChannel.VOICE -> stringResource(R.string.didit_phone_channel_voice)
    else -> displayName
}

/**
 * This when has no else branch, so the compiler demands a branch for every PhoneChannel value, and
 * a new value must get an icon here.
 */
fun channelIconRes(channel: PhoneChannel): Int = when (channel) {
    PhoneChannel.SMS -> R.drawable.didit_ic_messages
    PhoneChannel.VOICE -> R.drawable.didit_ic_vf_phone // Use 'phone' icon for vocal
    PhoneChannel.WHATSAPP -> R.drawable.didit_ic_whatsapp
    PhoneChannel.TELEGRAM -> R.drawable.didit_ic_telegram
    PhoneChannel.VIBER -> R.drawable.didit_ic_viber
}

/**
 * Draws a radio button from stacked circles instead of a stroke. Unselected, an 18dp (22 − 2×2)
 * surface2 disc sits on a 22dp disc of 40% accent, leaving a 2dp ring. Selected, both discs are
 * accent, so the ring merges into a solid disc.
 */
@Composable
fun SelectionRadioIndicator(selected: Boolean) {
    val outerSize = 22.dp
    val dotSize = 12.dp
    val borderWidth = 2.dp
    val accent = ThemeManager.button1

    Box(
        modifier = Modifier.size(outerSize),
        contentAlignment = Alignment.Center,
    ) {
        // Background ring (simulate stroke)
        Box(
            modifier = Modifier
                .size(outerSize)
                .background(
                    if (selected) accent else accent.copy(alpha = 0.4f),
                    CircleShape
                ),
        )

        // Inner background to create the stroke effect
        Box(
            modifier = Modifier
                .size(outerSize - borderWidth * 2)
                .background(
                    if (selected) accent else ThemeManager.surface2,
                    CircleShape
                )
        )

        // The 12dp centre dot in buttonText1 is the only mark inside the solid accent disc when
        // selected.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .background(ThemeManager.buttonText1, CircleShape)
            )
        }
    }
}
