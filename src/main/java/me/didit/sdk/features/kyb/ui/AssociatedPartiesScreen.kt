/*
 * Renders the KYB step that waits on a company's associated parties. AssociatedPartiesScreen reads
 * the pending list from the coordinator's session state and splits it by role and entity type into
 * up to three groups. It hands each non-empty group to PartyGroupSection, which draws one
 * PendingPartyRow per party, and row taps go through copyToClipboard. Alongside the UI, a
 * coroutine tied to the screen's composition calls the coordinator's poll method on a fixed
 * interval; the screen never navigates itself but leaves that to the coordinator. The icon and the
 * empty-state card are purely visual helpers.
 */
package me.didit.sdk.features.kyb.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.PendingPartyRow
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Informs the user that the company's associated parties still need to verify their
 * identity, grouped into beneficial owners (UBOs), shareholders and representatives.
 * Tapping a party copies its verification link to the clipboard.
 *
 * Background polling ticks the coordinator's auto-advance every 5s so the screen leaves
 * itself once all parties are done.
 */
@Composable
internal fun AssociatedPartiesScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Live session data wins, and getSessionStepData() is used only while the flow's value is
    // null. A missing keyPeoplePending list becomes an empty one, which leads to the empty-state
    // card.
    val sessionData by coordinator.sessionData.collectAsState()
    val stepData = sessionData ?: coordinator.getSessionStepData()
    val pendings = stepData?.keyPeoplePending.orEmpty()

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves; recompositions do not restart it. The delay comes first, so the first poll
    // happens 5 seconds after entry, not immediately.
    LaunchedEffect(Unit) {
        while (true) {
            delay(AWAITING_PARTIES_POLL_MS)
            coordinator.pollAwaitingPartiesAdvance()
        }
    }

    // Roles are lower-cased with Locale.ROOT, so "UBO" and "Ubo" both match "ubo" whatever the
    // device language. remember(pendings) reruns the filter only when the pending list changes.
    val beneficialOwners = remember(pendings) {
        pendings.filter { pending -> pending.role?.lowercase(Locale.ROOT) in UBO_ROLES }
    }
    // A party lands here if its role is shareholder or its entityType is exactly "company"
    // (case-sensitive), whatever its role. The groups can overlap: a party with role "ubo" and
    // entityType "company" is listed under both beneficial owners and shareholders.
    val shareholders = remember(pendings) {
        pendings.filter { pending ->
            pending.role?.lowercase(Locale.ROOT) in SHAREHOLDER_ROLES || pending.entityType == "company"
        }
    }
    // Takes everything the other two filters miss. A null role counts here because null is in
    // neither set, so a non-company party with role null or "director" becomes a representative.
    val representatives = remember(pendings) {
        pendings.filter { pending ->
            pending.role?.lowercase(Locale.ROOT) !in UBO_ROLES &&
                pending.role?.lowercase(Locale.ROOT) !in SHAREHOLDER_ROLES &&
                pending.entityType != "company"
        }
    }
    // Every non-empty list puts each party in at least one group, because representatives takes
    // whatever the other filters miss, so this is false only when pendings is empty.
    val hasParties =
        beneficialOwners.isNotEmpty() || shareholders.isNotEmpty() || representatives.isNotEmpty()

    ScreenContainer(modifier = Modifier.fillMaxSize()) {
        // The weighted, scrolling column takes the height left after PoweredByView, so the footer
        // stays pinned below while a long party list scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 448dp and centres it, so on wide screens the text and rows do
            // not stretch across the full width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 448.dp)
                    .padding(horizontal = DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(DiditDimensions.spacingXXL))

                AwaitingUsersIcon()

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.didit_kyb_parties_title),
                    style = FlowType.title,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(DiditDimensions.spacingSM))

                Text(
                    text = stringResource(R.string.didit_kyb_parties_description),
                    style = FlowType.lede,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )

                Spacer(Modifier.height(DiditDimensions.spacingXL))

                if (!hasParties) {
                    EmptyPartiesCard()
                } else {
                    // Sections always appear in the same order: beneficial owners, then
                    // shareholders, then representatives. A group with no members is skipped
                    // entirely rather than shown as a header with nothing under it.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                    ) {
                        if (beneficialOwners.isNotEmpty()) {
                            PartyGroupSection(
                                title = stringResource(R.string.didit_kyb_parties_beneficial_owners),
                                parties = beneficialOwners,
                                context = context,
                            )
                        }
                        if (shareholders.isNotEmpty()) {
                            PartyGroupSection(
                                title = stringResource(R.string.didit_kyb_parties_shareholders),
                                parties = shareholders,
                                context = context,
                            )
                        }
                        if (representatives.isNotEmpty()) {
                            PartyGroupSection(
                                title = stringResource(R.string.didit_kyb_parties_representatives),
                                parties = representatives,
                                context = context,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.didit_kyb_parties_auto_advance_note),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.surface1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = DiditDimensions.spacingLG),
                )
            }
        }

        PoweredByView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingMD, bottom = DiditDimensions.spacingLG),
        )
    }
}

/** Interval between advance polls on this screen. */
private const val AWAITING_PARTIES_POLL_MS = 5_000L

/** Normalised role values counted as "Beneficial Owner". */
private val UBO_ROLES = setOf("ubo")

/** Normalised role values counted as "Shareholder". */
private val SHAREHOLDER_ROLES = setOf("shareholder")

/** "Waiting for users" glyph: an outlined person with a check badge in the bottom-end corner. */
@Composable
private fun AwaitingUsersIcon() {
    // The 56dp canvas sits at the top-start of a 60dp box and the 20dp badge at the bottom-end.
    // The badge therefore overlaps the figure's lower-right corner by 16dp on each axis (56 + 20 −
    // 60).
    Box(
        modifier = Modifier.size(60.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Person silhouette — head circle over shoulders arc, drawn as strokes.
        Canvas(modifier = Modifier.size(56.dp)) {
            val stroke = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
            val headRadius = 10.dp.toPx()
            drawCircle(
                color = ThemeManager.pillText,
                radius = headRadius,
                center = Offset(28.dp.toPx(), 22.dp.toPx()),
                style = stroke,
            )
            // Compose measures angles clockwise from 3 o'clock, so 205° to 335° is the upper part
            // of an ellipse centred at (28, 48)dp. The ellipse's top at y = 32dp meets the bottom
            // of the head circle (22 + 10), joining head and shoulders.
            drawArc(
                color = ThemeManager.pillText,
                startAngle = 205f,
                sweepAngle = 130f,
                useCenter = false,
                topLeft = Offset(10.dp.toPx(), 32.dp.toPx()),
                size = androidx.compose.ui.geometry.Size(36.dp.toPx(), 32.dp.toPx()),
                style = stroke,
            )
        }
        // Check badge pinned to the bottom-trailing corner.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(20.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(modifier = Modifier.size(12.dp)) {
                val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
                // Three points in the 12dp canvas: down-right from (2.5, 6) to (5, 8.5), then
                // up-right to (9.5, 3.5), giving a tick whose longer stroke is on the right.
                val path = Path().apply {
                    moveTo(2.5.dp.toPx(), 6.dp.toPx())
                    lineTo(5.dp.toPx(), 8.5.dp.toPx())
                    lineTo(9.5.dp.toPx(), 3.5.dp.toPx())
                }
                drawPath(path = path, color = ThemeManager.buttonText1, style = stroke)
            }
        }
    }
}

/** Fallback card shown when there are no pending parties. */
@Composable
private fun EmptyPartiesCard() {
    // The same theme panel radius is used for both clip and border so their edges line up. The
    // border uses surface1 at 10% alpha.
    val shape = RoundedCornerShape(ThemeManager.radiusPanel)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.background)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.1f), shape)
            .padding(DiditDimensions.spacingLG),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.didit_kyb_parties_no_parties),
            fontSize = 14.sp,
            color = ThemeManager.surface1,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A titled group of [PendingPartyRow]s. Tapping a row copies its verification link to the
 * clipboard.
 */
@Composable
private fun PartyGroupSection(
    title: String,
    parties: List<KeyPeoplePending>,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        // The header is uppercased and drawn at 10sp in surface1 at 60% alpha, so it reads as a
        // small label above its rows.
        Text(
            text = title.uppercase(),
            modifier = Modifier.padding(start = 4.dp),
            style =
                DiditTypography.smallCaption.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = FlowType.tracking(0.5.sp),
                ),
            color = ThemeManager.surface1.copy(alpha = 0.6f),
        )
        // The link is read when the row is tapped. A party whose verificationLink is null still
        // gets a row, but tapping it copies nothing and shows no toast.
        parties.forEach { pending ->
            PendingPartyRow(
                pending = pending,
                onCopyLink = {
                    pending.verificationLink?.let { link -> copyToClipboard(context, link) }
                },
            )
        }
    }
}

/**
 * Replaces whatever is on the clipboard with a plain-text clip labelled "Verification Link". It
 * then confirms with a short toast, using the context passed down from the screen's LocalContext.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Verification Link", text))
    Toast.makeText(
        context,
        context.getString(R.string.didit_kyb_parties_link_copied),
        Toast.LENGTH_SHORT,
    ).show()
}
