package me.didit.sdk.ui.components

import android.provider.Settings
import androidx.compose.animation.Animatable
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager
import kotlin.math.PI
import kotlin.math.sin

/**
 * OTP/code input.
 *
 * Renders [codeLength] digit boxes that:
 *  - land each typed digit in with a **staggered cascade** (fade + rise + micro-scale,
 *    settling to the resting size);
 *  - fade the border colour between the resting, active and filled states, and blink a caret
 *    in the active box;
 *  - submit via [onCodeComplete] when fully entered and **shake** (with an error border) on
 *    [showError], then clear the code.
 *
 * Motion is reduced when `Settings.Global.ANIMATOR_DURATION_SCALE == 0` (OS "remove animations"),
 * see [rememberReducedMotion]: the shake is skipped and the code is cleared at once.
 */

private const val OTP_CARET_BLINK_MS = 500L
private const val OTP_FADE_MS = 100
private const val OTP_BORDER_MS = 120
private const val OTP_SHAKE_MS = 240
private const val OTP_LAND_MS = 160
/** Per-digit landing cascade offset. */
const val OTP_STAGGER_MS = 30

/** Grouped variant box height. */
private val OTP_GROUPED_BOX_HEIGHT = 55.dp

/** A gentle settle so a landed digit quickly finds its calmer resting size. */
private val OTP_LAND_EASING = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/** Shown in place of a digit when the input is masked. */
private const val OTP_MASK = '•'   // typed-digit mask character

/** Hides text selection handles and highlight in the hidden field. */
private val NoSelectionColors = TextSelectionColors(
    handleColor = Color.Transparent,
    backgroundColor = Color.Transparent,
)

/** Test tag for the OTP code-input root view. */
const val OTP_CODE_INPUT_TAG = "OTP_CODE_INPUT"

/** Test tag exposed on the OTP row-owning [BasicTextField]. */
const val OTP_CODE_FIELD_TAG = "OTP_CODE_FIELD"

/**
 * Respects the OS "remove animations" setting (`Settings.Global.ANIMATOR_DURATION_SCALE == 0`).
 * Read once per content resolver; an unreadable setting counts as motion enabled.
 */
@Composable
private fun rememberReducedMotion(): Boolean {
    val resolver = LocalContext.current.contentResolver
    // The setting is read once per resolver. A change made while the input stays composed is not
    // picked up.
    return remember(resolver) {
        runCatching {
            // A missing setting defaults to 1, which means motion stays on.
            Settings.Global.getFloat(
                resolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun OTPCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    codeLength: Int = 6,
    onCodeComplete: ((String) -> Unit)? = null,
    shouldFocus: Boolean = true,
    autofillEnabled: Boolean = false,
    alphanumeric: Boolean = false,
    showError: Boolean = false,
    masked: Boolean = false,
    label: String? = null,
    modifier: Modifier = Modifier,
    /**
     * Grouped variant — equal-weight columns spanning the available width, taller boxes and
     * the background fill instead of the surface fill.
     */
    grouped: Boolean = false,
    /**
     * Verified / terminal state — typed, pasted and autofilled input is dropped so the code
     * can't be changed. The digits still render, in the secondary tint.
     */
    locked: Boolean = false,
    /**
     * Reusable per-position slot. When null the input renders the default box; a caller passes
     * its own cell renderer to replace it. Receiver is the [RowScope], so a cell can use
     * [RowScope.weight].
     */
    digitBox: (@Composable RowScope.(digit: Char?, isActive: Boolean) -> Unit)? = null,
) {
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Input is dropped while locked. rememberUpdatedState keeps the remembered handlers reading
    // the *current* callbacks and lock state.
    val currentOnCodeChange by rememberUpdatedState(onCodeChange)
    val currentLocked by rememberUpdatedState(locked)
    // This has no remember keys. It stays current because it reads the callbacks and lock through
    // the updated-state delegates, and the autofill node holds this same instance.
    val acceptCodeInput = remember {
        { value: String ->
            if (!currentLocked) currentOnCodeChange(value)
        }
    }
    val currentOnCodeComplete by rememberUpdatedState(onCodeComplete)
    val reducedMotion = rememberReducedMotion()

    // System SMS one-time-code autofill: the node is registered in the autofill tree while
    // the input is composed.
    val autofill = if (autofillEnabled) LocalAutofill.current else null
    val autofillNode = if (autofillEnabled) {
        remember(codeLength) {
            AutofillNode(
                autofillTypes = listOf(AutofillType.SmsOtpCode),
                onFill = { value ->
                    // Autofill may hand us the full message; reduce it to the code.
                    // A locked code ignores fills, just as it ignores keystrokes.
                    acceptCodeInput(parseOtpInput(value, codeLength, alphanumeric))
                },
            )
        }
    } else {
        null
    }
    if (autofillEnabled) {
        val autofillTree = LocalAutofillTree.current
        // This is non-null because both branches test the same autofillEnabled flag.
        val node = autofillNode!!
        DisposableEffect(node) {
            autofillTree += node
            // Removal happens when the input leaves composition or when a new node replaces this
            // one after codeLength changes.
            onDispose { autofillTree.children.remove(node.id) }
        }
    }

    // IME-aware scroll: while this field is focused, bring the row into view whenever the
    // keyboard inset changes so it stays above the keyboard.
    val bringRowIntoView = remember { BringIntoViewRequester() }
    val focused = remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val imeBottom = WindowInsets.ime.getBottom(density)
    // imeBottom is a key, so each change in keyboard height while focused asks again to bring the
    // row into view.
    LaunchedEffect(focused.value, imeBottom) {
        if (focused.value) bringRowIntoView.bringIntoView()
    }

    // Clipboard + "Paste" affordance. A long-press on the row shows the platform text toolbar
    // with a paste action while clipboard text exists; the hidden field itself uses
    // NoTextToolbar. Pasted text goes through the same input path as keystrokes and autofill.
    val textToolbar = LocalTextToolbar.current
    val clipboard = LocalClipboardManager.current
    // The pointerInput block below is keyed only on codeLength and alphanumeric. This state lets
    // it read the current code instead of the code from when it started.
    val currentCode = rememberUpdatedState(code)
    val rowCoordinates = remember { mutableStateOf(Rect.Zero) }
    val showPasteMenu = remember { mutableStateOf(false) }
    // This only hides the toolbar when this input opened it, so a menu shown by another field is
    // left alone.
    val hidePasteMenu = remember(textToolbar) {
        {
            if (showPasteMenu.value) textToolbar.hide()
            showPasteMenu.value = false
        }
    }
    // Any code change, including the one from a paste, closes the menu.
    LaunchedEffect(code) { hidePasteMenu() }
    DisposableEffect(Unit) { onDispose { hidePasteMenu() } }

    // An empty field takes focus and shows the keyboard (if [shouldFocus]), except while an
    // error is shown.
    val focusOnEntry = shouldFocus && code.isEmpty() && !showError
    // While showError is true, focusOnEntry stays false. Once the error clears and the code is
    // empty, the key changes and focus is requested again.
    LaunchedEffect(focusOnEntry, keyboardController) {
        if (focusOnEntry) {
            // Retry until the field actually takes focus (up to 10 frames), then show the
            // keyboard, yielding a frame between attempts.
            var attempts = 0
            while (attempts < 10) {
                // requestFocus can throw before the requester is attached to the field. The
                // failure is swallowed and retried on the next frame.
                runCatching { focusRequester.requestFocus() }
                // focused is only set by onFocusChanged. If focus has not landed after 10 frames,
                // the keyboard is never shown.
                if (focused.value) {
                    keyboardController?.show()
                    break
                }
                withFrameNanos { }
                attempts += 1
            }
        }
    }

    // Guard so onCodeComplete fires once per full entry — reset the moment the code drops
    // below the length (e.g. after a shake), so retyping to complete fires it again.
    val completeFired = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(code) {
        // Comparing against the last fired code stops a relaunch with the same full code from
        // calling onCodeComplete twice. A different full code, such as one pasted over it, fires
        // again.
        if (code.length == codeLength && code != completeFired.value) {
            completeFired.value = code
            currentOnCodeComplete?.invoke(code)
        } else if (code.length < codeLength) {
            completeFired.value = null
        }
    }

    // ── Cascade baseline ────────────────────────────────────────────────────
    // Code length at the previous composition: only digits added since then cascade in.
    val enteredBefore = remember { mutableIntStateOf(code.length) }
    // SideEffect runs after the composition is applied, so enteredBefore still holds the previous
    // length while the boxes above compute their delays.
    SideEffect { enteredBefore.intValue = code.length }

    // ── Shake + error clear ─────────────────────────────────────────────────
    val shake = remember { Animatable(0f) }
    // The clear at the end drops the code below full length, which makes shakeNow false. The next
    // shake can only start once a full code meets showError again.
    val shakeNow = showError && code.length == codeLength
    LaunchedEffect(shakeNow) {
        if (!shakeNow) return@LaunchedEffect
        if (reducedMotion) {
            // Reduce-motion: skip the shake; clear immediately so a retry is possible.
            currentOnCodeChange("")
            return@LaunchedEffect
        }
        shake.snapTo(0f)
        // The easing returns sin(6πf), which makes three full swings between -1 and 1 and ends at
        // 0. Times shakePx, that is ±6 dp of horizontal travel.
        shake.animateTo(1f, tween(OTP_SHAKE_MS, easing = { f -> sin(f * 6f * PI.toFloat()) }))
        shake.snapTo(0f)
        // Clear after the shake so a retry is possible.
        currentOnCodeChange("")
    }

    // Shake amplitude.
    val shakePx = with(LocalDensity.current) { 6.dp.toPx() }

    // The hidden field's value, rebuilt with the caret at the end whenever the code or the
    // field version changes.
    val fieldVersion = remember { mutableIntStateOf(0) }
    // fieldVersion is a key so a rejected or unchanged edit still produces a fresh value. Without
    // it, text the parent ignored, for example while locked, would stay in the field.
    val value = remember(fieldVersion.intValue, code) {
        TextFieldValue(code, TextRange(code.length))
    }

    val rowMod = modifier
        .testTag(OTP_CODE_INPUT_TAG)
        .bringIntoViewRequester(bringRowIntoView)
    // Keep the autofill node's bounds (window coordinates) in step with the row.
    val rowWithAutofill = if (autofillNode != null) {
        rowMod.onGloballyPositioned { coordinates ->
            autofillNode.boundingBox = coordinates.boundsInWindow()
        }
    } else {
        rowMod
    }

    Box(modifier = rowWithAutofill) {
        // Pin the row to Ltr so the code reads left to right under an RTL layout direction.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.Top,
            modifier = (if (digitBox == null && !grouped) Modifier else Modifier.fillMaxWidth())
                .graphicsLayer {
                    // The offset is applied only while showError is set. The snap back to 0 after
                    // the shake also leaves the row at rest.
                    translationX = if (showError) shake.value * shakePx else 0f
                },
        ) {
            // Custom cells when [digitBox] is given, otherwise the default DigitBox.
            for (index in 0 until codeLength) {
                val customCell = digitBox
                if (customCell != null) {
                    // Custom cells get the raw code character, unmasked. Their active flag is only
                    // the caret position; focus and lock are not applied.
                    customCell(code.getOrNull(index), code.length == index)
                } else {
                    // The mask replaces the character before DigitBox sees it, so the latch and
                    // fade-out also show the mask.
                    val digit = code.getOrNull(index)?.let { if (masked) OTP_MASK else it }
                    val isActive = focused.value && code.length == index && !locked
                    // Only boxes filled since the last composition are delayed. With enteredBefore
                    // = 0 and a 6-digit paste, box 5 waits 5 × 30 = 150 ms. A single typed digit
                    // lands at index == enteredBefore, so its delay is 0.
                    val landDelayMs = (index - enteredBefore.intValue).coerceAtLeast(0) * OTP_STAGGER_MS
                    DigitBox(
                        digit = digit,
                        active = isActive,
                        showError = showError,
                        landDelayMs = landDelayMs,
                        reducedMotion = reducedMotion,
                        locked = locked,
                        modifier = if (grouped) {
                            Modifier.weight(1f).height(OTP_GROUPED_BOX_HEIGHT)
                        } else {
                            Modifier.size(44.dp, 52.dp)
                        },
                        background = if (grouped) {
                            ThemeManager.background
                        } else {
                            ThemeManager.surface2
                        },
                    )
                }
            }
        }
        } // CompositionLocalProvider(LocalLayoutDirection.Ltr) — LTR for the OTP row.

        // Invisible text field over the row: it owns focus and the keyboard and routes typed
        // text into the code.
        CompositionLocalProvider(
            LocalTextSelectionColors provides NoSelectionColors,
            LocalTextToolbar provides NoTextToolbar,
        ) {
            BasicTextField(
                value = value,
                onValueChange = { edited ->
                    if (edited.text != code) {
                        // Edits that change only the selection or composition, with the same text,
                        // are not forwarded.
                        acceptCodeInput(applyOtpEdit(code, edited.text, codeLength, alphanumeric))
                    }
                    // Rebuild the value so a dropped edit doesn't linger in the field.
                    fieldVersion.intValue += 1
                },
                modifier = Modifier
                    .matchParentSize()
                    .focusRequester(focusRequester)
                    .onFocusChanged { state ->
                        focused.value = state.isFocused
                        if (!state.isFocused) hidePasteMenu()
                        if (autofillEnabled && autofillNode != null) {
                            if (state.isFocused) {
                                // The bounding box is first set by onGloballyPositioned. Autofill
                                // is only requested after the row has been laid out.
                                if (autofillNode.boundingBox != null) {
                                    autofill?.requestAutofillForNode(autofillNode)
                                }
                            } else {
                                autofill?.cancelAutofillForNode(autofillNode)
                            }
                        }
                    }
                    .semantics { if (label != null) contentDescription = label }
                    .testTag(OTP_CODE_FIELD_TAG),
                textStyle = TextStyle(color = Color.Transparent),
                keyboardOptions = KeyboardOptions(
                    keyboardType = when {
                        // The password variants keep the keyboard from showing or suggesting the
                        // typed characters.
                        alphanumeric && masked -> KeyboardType.Password
                        alphanumeric -> KeyboardType.Ascii
                        masked -> KeyboardType.NumberPassword
                        else -> KeyboardType.Number
                    },
                ),
                singleLine = true,
                cursorBrush = SolidColor(Color.Transparent),
            )
        }

        // Tap focuses the field and shows the keyboard; long-press offers the paste menu.
        Box(
            modifier = Modifier
                .matchParentSize()
                .onGloballyPositioned { rowCoordinates.value = it.boundsInRoot() }
                .pointerInput(codeLength, alphanumeric) {
                    detectTapGestures(
                        onLongPress = {
                            focusRequester.requestFocus()
                            // Never for a locked (verified) code.
                            if (!currentLocked && clipboard.hasText()) {
                                showPasteMenu.value = true
                                // The clip is appended to the current code, so applyOtpEdit takes
                                // the suffix path. With code "12" and clip "345" the result is
                                // "12345". With clip "Your code is 987654" it becomes "987654".
                                textToolbar.showMenu(
                                    rect = rowCoordinates.value,
                                    onPasteRequested = {
                                        val clip = clipboard.getText()?.text ?: ""
                                        acceptCodeInput(
                                            applyOtpEdit(
                                                currentCode.value,
                                                currentCode.value + clip,
                                                codeLength,
                                                alphanumeric,
                                            ),
                                        )
                                    },
                                )
                            }
                        },
                        onTap = {
                            hidePasteMenu()
                            focusRequester.requestFocus()
                            keyboardController?.show()
                        },
                    )
                },
        )
    }
}

// ── One digit box (fades the digit in on land, out on revert) ─────
@Composable
private fun DigitBox(
    digit: Char?,
    active: Boolean,
    showError: Boolean,
    landDelayMs: Int,
    reducedMotion: Boolean,
    locked: Boolean,
    modifier: Modifier,
    background: Color,
) {
    // A box counts as settled only when it is filled, not active, and not in error. Only then is
    // its border change delayed to match the digit's landing.
    val settled = digit != null && !showError && !active
    val targetBorder = when {
        showError -> DiditColors.error
        active -> ThemeManager.button1.copy(alpha = 0.85f) // active focus tint
        settled -> ThemeManager.onBackground.copy(alpha = 0.6f)
        else -> ThemeManager.onBackground.copy(alpha = 0.3f) // resting/empty
    }
    // The Animatable starts at the first target, so the first composition shows the border without
    // animating it.
    val border = remember { Animatable(targetBorder) }
    LaunchedEffect(targetBorder) {
        border.animateTo(
            targetBorder,
            tween(OTP_BORDER_MS, delayMillis = if (settled && !reducedMotion) landDelayMs else 0, easing = EaseOut),
        )
    }

    val cellShape = RoundedCornerShape(ThemeManager.radiusButton)
    // Keeps the last digit so it can fade out after the code shrinks.
    val latch = remember { mutableStateOf(digit) }
    // latch keeps its last non-null value. After the digit is removed, the fading-out content
    // still shows that character instead of a blank.
    if (digit != null) latch.value = digit

    // A locked (verified) code uses the surface fill.
    val fill = if (locked) ThemeManager.surface2 else background
    Box(
        modifier = modifier
            .background(fill, cellShape)
            .border(1.dp, border.value, cellShape),
        contentAlignment = Alignment.Center,
    ) {
        AnimatedVisibility(
            visible = digit != null,
            enter = EnterTransition.None,     // the digit's own land-in owns the reveal
            exit = fadeOut(tween(OTP_FADE_MS)), // revert fade
        ) {
            // Keying on the character recreates LandingDigit whenever it changes, which restarts
            // its one-time landing animation.
            key(latch.value) {
                // A locked (verified) code tints the digit in the muted `secondary` token.
                LandingDigit(
                    c = latch.value ?: ' ', delayMs = landDelayMs, reducedMotion = reducedMotion,
                    color = when {
                        showError -> DiditColors.error
                        locked -> ThemeManager.secondary
                        else -> ThemeManager.pillText
                    },
                )
            }
        }
        // The caret belongs to the active cell only while it has no digit.
        if (active && digit == null) BlinkingCaret()
    }
}

// ── Landing digit: stagger-delayed fade + rise + settle. Reduce-motion collapses it to a
// short fade. Color is resolved by the caller.
@Composable
private fun LandingDigit(
    c: Char,
    delayMs: Int,
    reducedMotion: Boolean,
    color: Color,
) {
    val progress = remember { Animatable(0f) }
    // This runs once per LandingDigit instance. reducedMotion and delayMs are read only at that
    // moment.
    LaunchedEffect(Unit) {
        if (reducedMotion) {
            progress.animateTo(1f, tween(OTP_FADE_MS))
        } else {
            progress.animateTo(1f, tween(OTP_LAND_MS, delayMillis = delayMs, easing = OTP_LAND_EASING))
        }
    }
    // Rise distance.
    val riseMaxPx = with(LocalDensity.current) { 4.dp.toPx() }

    Text(
        text = c.toString(),
        modifier = Modifier.graphicsLayer {
            val p = progress.value
            alpha = p
            // With reduced motion, only alpha animates.
            if (!reducedMotion) {
                translationY = riseMaxPx * (1f - p)
                // Scale goes from 0.92 to 1.0 as the rise goes from 4 dp to 0. At p = 0.5 the
                // scale is 0.96 and the offset is 2 dp.
                val scale = 0.92f + 0.08f * p
                scaleX = scale
                scaleY = scale
            }
        },
        color = color,
        style = TextStyle(
            fontSize = 27.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace,
        ),
    )
}

// ── Caret: 500ms on/off blink on the active cell.
@Composable
private fun BlinkingCaret() {
    val on = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // The loop ends when the caret leaves composition. The caret exists only on an empty
        // active box, so each new active box starts with the caret visible.
        while (true) {
            delay(OTP_CARET_BLINK_MS)
            on.value = !on.value
        }
    }
    Box(
        modifier = Modifier
            .width(2.dp).height(24.dp)
            // Theme accent while on, transparent while off.
            .background(if (on.value) ThemeManager.pillText else Color.Transparent),
    )
}

/** Digits only, capped at [length]. */
fun sanitizeOtpDigits(raw: String, length: Int): String =
    raw.filter { it in '0'..'9' }.take(length)

/** The first standalone run of exactly [length] digits in [text], or null. */
fun extractOtpCode(text: String, length: Int): String? =
    Regex("""(?<!\d)\d{$length}(?!\d)""").find(text)?.value

/** Reduce pasted/autofilled text to an OTP of [length] characters. */
fun parseOtpInput(raw: String, length: Int, alphanumeric: Boolean = false): String {
    // Drop single separators between digits (e.g. "123 456" or "123-456").
    val separatedCapsule = raw.replace(Regex("""(?<=\d)[\s\u00A0-](?=\d)"""), "")
    if (!alphanumeric) {
        // The pattern is matched on the separator-stripped text, so "Code: 123 456" yields
        // "123456". When no standalone run has the exact length, the fallback keeps every digit of
        // the raw text in order and cuts it to length. For example, "12345" at length 6 stays
        // "12345".
        return extractOtpCode(separatedCapsule, length) ?: sanitizeOtpDigits(raw, length)
    }
    // A match may not touch letters on either side. So for length 6, "AB123456" is not taken here
    // and falls through to the mixed-candidate search.
    val alphanumericPattern = Regex("""(?<![0-9A-Za-z])\d{$length}(?![0-9A-Za-z])""")
    alphanumericPattern.find(separatedCapsule)?.value?.let { return it }

    fun alphanumericCandidate(source: String): String? =
        Regex("""[A-Za-z0-9]+""").findAll(source)
            .map { match -> match.value }
            .firstOrNull { candidate ->
                candidate.length == length && candidate.any { c -> c.isDigit() } &&
                    candidate.any { c -> c.isLetter() }
            }

    // A candidate must contain at least one letter and one digit. Candidates are searched in the
    // raw text, not the separator-stripped one, and the result is uppercased. If there is no
    // match, all ASCII letters and digits are kept, cut to length, and uppercased.
    alphanumericCandidate(raw)?.let { return it.uppercase() }
    return raw.filter { c -> c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' }
        .take(length).uppercase()
}

/**
 * Apply a raw edit. When [raw] extends [previous], the appended text is parsed first and wins if
 * it yields a full code; otherwise the whole of [raw] is parsed.
 */
fun applyOtpEdit(previous: String, raw: String, length: Int, alphanumeric: Boolean = false): String {
    // A pure append takes the suffix path. With previous "12" and raw "12987654" at length 6, the
    // suffix parses to "987654", which is a full code, so it replaces the old digits instead of
    // being appended. With raw "123", the suffix "3" is short, so the whole "123" is parsed.
    if (raw.length > previous.length && raw.startsWith(previous)) {
        val addedSuffix = parseOtpInput(raw.substring(previous.length), length, alphanumeric)
        if (addedSuffix.length == length) return addedSuffix
    }
    return parseOtpInput(raw, length, alphanumeric)
}
