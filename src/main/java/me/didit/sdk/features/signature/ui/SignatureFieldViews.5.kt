package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.bankPalette
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.signature.SignatureActions
import me.didit.sdk.features.signature.SignatureFieldType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
private fun PanelInput(
    panel: SignatureFieldPanel,
    actions: SignatureActions,
) {
    val field = panel.field
    val palette = signaturePalette()
    val boardPalette = bankPalette()
    // One shape is shared by every field container so all variants line up visually.
    val shape = RoundedCornerShape(12.5.dp)
    val helpStyle = boardText(12.75.sp, 17.sp, 0.sp)
    // Every help or error line below a field goes through this lambda so they share one style and
    // the pullUp modifier.
    val help: @Composable (String, Color) -> Unit = { text, color ->
        Text(text, modifier = Modifier.pullUp(), color = color, style = helpStyle)
    }

    // Null whenever panel.error is null; a non-null value turns the border red and adds an error
    // line in every branch except read-only.
    val problem = panel.error?.let { problemText(field, it) }
    val focusManager = LocalFocusManager.current

    // Branch order matters: read-only wins over every type, so a locked checkbox or mark still
    // shows the lock notice, and the un-adopted mark case must stay above the adopted one because
    // both only test isMark().
    when {
        // Read-only field: locked notice with a lock icon, followed by help text.
        field.readOnly -> {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(51.dp)
                        .background(ThemeManager.surface2, shape)
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Falls back to a generic "not available" message when no lock reason is
                    // given, and that fallback uses the muted surface1 color instead of pillText.
                    Text(
                        text = panel.locked ?: stringResource(R.string.didit_signature_fields_not_available),
                        modifier = Modifier.weight(1.0f),
                        color = if (panel.locked != null) {
                            ThemeManager.pillText
                        } else {
                            ThemeManager.surface1
                        },
                        style = boardText(17.sp, 22.sp, (-0.425).sp, FontWeight.Medium),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    SignatureIcon(SignatureGlyph.LOCK, size = 17.dp, color = ThemeManager.surface1, strokeWidth = 1.8f)
                }
                Text(
                    text = lockedHelp(field),
                    color = ThemeManager.surface1,
                    style = helpStyle,
                )
            }
        }

        field.type == SignatureFieldType.CHECKBOX -> {
            val checked = field.checked
            val boxShape = RoundedCornerShape(7.dp)
            // The whole row is the toggle target, so tapping the label also flips the box, and
            // toggling is disabled while panel.busy is set.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ThemeManager.surface2, shape)
                    .then(
                        if (problem != null) Modifier.border(1.5.dp, palette.error, shape) else Modifier,
                    )
                    .toggleable(
                        value = checked,
                        enabled = !panel.busy,
                        role = Role.Checkbox,
                        onValueChange = { onCheckedChange(actions, field, it) },
                    )
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .size(24.dp)
                        .background(if (checked) ThemeManager.button1 else Color.Transparent, boxShape)
                        .then(
                            if (checked) Modifier
                            else Modifier.border(1.5.dp, ThemeManager.surface1, boxShape),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (checked) {
                        SignatureIcon(
                            SignatureGlyph.CHECK,
                            size = 14.dp,
                            color = ThemeManager.buttonText1,
                            strokeWidth = 3.0f,
                        )
                    }
                }
                Text(
                    stringResource(R.string.didit_signature_fields_checkbox_confirm),
                    color = ThemeManager.pillText,
                    style = boardText(15.sp, 21.sp, (-0.35).sp),
                )
            }
            problem?.let { help(it, palette.error) }
        }

        // Until a mark is adopted the whole tile opens the adopt flow; unlike the checkbox and
        // date inputs, it does not check panel.busy.
        field.type.isMark() && !panel.adopted -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(boardPalette.tint10, shape)
                    .border(
                        1.5.dp,
                        if (problem != null) palette.error else ThemeManager.button1.copy(alpha = 0.45f),
                        shape,
                    )
                    .clickable(role = Role.Button, onClick = actions::openAdopt),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SignatureIcon(
                    if (field.type == SignatureFieldType.SIGNATURE) SignatureGlyph.SIGNATURE else SignatureGlyph.PENCIL,
                    size = 20.dp,
                    color = boardPalette.ink,
                    strokeWidth = 1.8f,
                )
                Text(
                    stringResource(
                        if (field.type == SignatureFieldType.SIGNATURE) {
                            R.string.didit_signature_fields_tap_signature
                        } else {
                            R.string.didit_signature_fields_tap_initials
                        },
                    ),
                    color = boardPalette.ink,
                    style = boardText(17.sp, 22.sp, (-0.5).sp, FontWeight.Medium),
                )
            }
            help(
                stringResource(
                    when {
                        // Both marks needed gives the combined hint; when neither flag is set the
                        // initials hint is used as the fallback.
                        panel.needsSignature && panel.needsInitials -> R.string.didit_signature_fields_adopt_help
                        panel.needsSignature -> R.string.didit_signature_fields_adopt_help_signature
                        else -> R.string.didit_signature_fields_adopt_help_initials
                    },
                ),
                ThemeManager.surface1,
            )
            problem?.let { help(it, palette.error) }
        }

        // Adopted mark: the mark on a white sheet, with a Change link.
        field.type.isMark() -> {
            // The adopted mark is drawn on white regardless of theme, with a red border only when
            // there is a problem.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp)
                    .background(Color.White, shape)
                    .border(1.dp, if (problem != null) palette.error else palette.line, shape)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                SignatureMarkView(panel.mark, Modifier.fillMaxSize(), image = panel.image)
            }
            problem?.let { help(it, palette.error) }
            Row(
                Modifier.fillMaxWidth().pullUp(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(
                        if (field.type == SignatureFieldType.SIGNATURE) {
                            R.string.didit_signature_fields_your_signature
                        } else {
                            R.string.didit_signature_fields_your_initials
                        },
                    ),
                    modifier = Modifier.weight(1.0f),
                    color = ThemeManager.surface1,
                    style = boardText(12.75.sp, OPEN_HELP_LINE, 0.sp),
                )
                // Change reopens the same adopt flow as the empty tile, replacing the current
                // mark.
                Text(
                    stringResource(R.string.didit_signature_fields_change),
                    modifier = Modifier.clickable(role = Role.Button, onClick = actions::openAdopt),
                    color = ThemeManager.accentText,
                    style = boardText(12.75.sp, OPEN_HELP_LINE, 0.sp, FontWeight.Medium),
                )
            }
        }

        field.type == SignatureFieldType.DATE -> {
            // Editing is disabled while panel.busy is set, matching the checkbox.
            DateInput(
                field = field,
                value = panel.text,
                hasError = problem != null,
                enabled = !panel.busy,
                onValueChange = { onDateChanged(actions, field, it) },
            )
            problem?.let { help(it, palette.error) }
        }

        // Free text: an inline editor that takes focus when shown.
        else -> {
            // Keyed by field.id so each new field gets a fresh requester and the focus request
            // runs again for it.
            val focusRequester = remember(field.id) { FocusRequester() }
            LaunchedEffect(field.id) { focusRequester.requestFocus() }
            // Release focus when the editor leaves the composition.
            DisposableEffect(field.id) { onDispose { focusManager.clearFocus(force = true) } }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(51.dp)
                        .background(ThemeManager.surface2, shape)
                        .border(
                            1.5.dp,
                            if (problem != null) palette.error else ThemeManager.button1,
                            shape,
                        )
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    val style = boardText(17.sp, 22.sp, (-0.425).sp, FontWeight.Medium)
                    val placeholder = field.placeholder
                    // Drawn first in the Box so the editor sits above it; shown only while the
                    // text is empty and a placeholder exists.
                    if (panel.text.isEmpty() && placeholder != null) {
                        Text(placeholder, color = ThemeManager.secondary, style = style, maxLines = 1)
                    }
                    // Keyed by field.id so moving to another field resets the cursor; it starts at
                    // the end of the current text, e.g. "Smith" gives TextRange(5).
                    val state = remember(field.id) {
                        mutableStateOf(TextFieldValue(panel.text, TextRange(panel.text.length)))
                    }
                    // Authoritative text, cursor from local state.
                    val displayed = state.value.copy(text = panel.text)
                    BasicTextField(
                        value = displayed,
                        onValueChange = { incoming ->
                            onEditorValueChange(panel, actions, field, state, incoming)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .testTag("signature-field-editor")
                            .semantics { contentDescription = panel.title },
                        textStyle = style.copy(color = ThemeManager.pillText),
                        cursorBrush = SolidColor(ThemeManager.button1),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            imeAction = ImeAction.Next,
                        ),
                        keyboardActions = KeyboardActions(onNext = { actions.nextField() }),
                    )
                }
                // Here the error sits inside the spaced Column and skips pullUp, unlike the help()
                // lines used by the other branches.
                problem?.let {
                    Text(it, color = palette.error, style = boardText(12.75.sp, OPEN_HELP_LINE, 0.sp))
                }
            }
        }
    }
}
