/*
 * Draws the screen shown when a document upload fails or has a problem. DocumentProblemView reads
 * the shared DocumentFlow from LocalDocumentFlow, which falls back to a fresh DocumentFlow() when
 * none is provided. It asks DocumentProblem.of to classify the UploadStatusState, turns the result
 * into a title, a body and buttons, and hands them to ProblemScreen. A problem marked out of tries
 * goes to OutOfTriesView instead. The space between text and buttons holds either a drawn
 * good-versus-bad example (DocumentExamples, ExampleTile, ExampleDocument) or an IssuedInCard.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.features.document.DocumentAction
import me.didit.sdk.features.document.DocumentExample
import me.didit.sdk.features.document.DocumentProblem
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemMark
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.StepProgressHeader
import me.didit.sdk.ui.components.dangerTextColor
import me.didit.sdk.ui.components.problemToneColors
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Document-upload failure and problem screens, driven by [DocumentProblem.of].
 * Out-of-tries is rendered separately.
 */

val LocalDocumentFlow = compositionLocalOf { DocumentFlow() }

@Composable
fun DocumentProblemView(state: UploadStatusState, onRetry: () -> Unit) {
  val flow = LocalDocumentFlow.current
  val context = LocalContext.current
  val isPassport = flow.documentType == DocumentType.PASSPORT
  // Which optional callbacks the flow has set is passed in as flags, alongside the passport flag;
  // a null result means nothing is drawn for this state.
  val problem = DocumentProblem.of(
    state, isPassport, flow.chooseAnother != null, flow.changeCountry != null, flow.uploadInstead != null,
  ) ?: return

  if (problem.outOfTries) {
    OutOfTriesView(problem, flow)
    return
  }

  // Only Error and DocumentNotAllowedError carry a server message; any other state gives an empty
  // string, which becomes the title when the problem has no title resource.
  val rawMessage = when (state) {
    is UploadStatusState.Error -> state.message
    is UploadStatusState.DocumentNotAllowedError -> state.message
    else -> ""
  }
  val errorCode = (state as? UploadStatusState.Error)?.code
  val title = problem.title?.let { stringResource(it) } ?: rawMessage
  // The body uses the problem's string resource first, then the mapped description for an Error
  // code. The mapped text is dropped when it equals the title, so the same sentence is not shown
  // twice; with neither, the body is null.
  val body = problem.body?.let { stringResource(it) }
    ?: errorCode?.let { ErrorMapping.getErrorDescription(context, it) }?.takeIf { it != title }

  // Only the first action is styled PRIMARY and the rest GHOST, so the order from DocumentProblem
  // sets the emphasis; for example, [TRY_AGAIN, CHOOSE_ANOTHER] makes Try again the filled button.
  val actions = problem.actions.mapIndexed { index, action ->
    val style = if (index == 0) ProblemActionStyle.PRIMARY else ProblemActionStyle.GHOST
    when (action) {
      DocumentAction.TRY_AGAIN -> ProblemAction(stringResource(R.string.didit_vf_try_again), style, onClick = onRetry)
      // Both photograph actions, like TRY_AGAIN, only call onRetry; they differ in label alone.
      DocumentAction.PHOTOGRAPH_BACK -> ProblemAction(stringResource(R.string.didit_doc_photograph_back), style, onClick = onRetry)
      DocumentAction.PHOTOGRAPH_FRONT -> ProblemAction(stringResource(R.string.didit_doc_photograph_front), style, onClick = onRetry)
      // The flow callbacks are invoked with a safe call, so a button whose callback is unset does
      // nothing when tapped.
      DocumentAction.UPLOAD_INSTEAD -> ProblemAction(stringResource(R.string.didit_doc_upload_instead), style, onClick = { flow.uploadInstead?.invoke() })
      DocumentAction.CHOOSE_ANOTHER -> ProblemAction(stringResource(R.string.didit_doc_choose_another), style, onClick = { flow.chooseAnother?.invoke() })
      DocumentAction.CHANGE_COUNTRY -> ProblemAction(stringResource(R.string.didit_doc_change_country), style, onClick = { flow.changeCountry?.invoke() })
    }
  }

  val example = problem.example
  // An example takes precedence over the country card; the card needs both the problem's
  // showsCountry flag and a known country.
  val middle: (@Composable ColumnScope.() -> Unit)? = when {
    example != null -> { { DocumentExamples(example, isPassport) } }
    problem.showsCountry && flow.country != null -> { { IssuedInCard(flow.country!!, flow.changeCountry) } }
    else -> null
  }

  ProblemScreen(
    title,
    body,
    actions,
    { StepProgressHeader() },
    { ProblemMark(R.drawable.didit_ic_vf_alert, ProblemTone.REVIEW) },
    problem.triesLeft,
    extra = middle,
  )
}

/** Out-of-tries is terminal: the restart hero plus a Choose another type entry (when offered). */
@Composable
private fun OutOfTriesView(problem: DocumentProblem, flow: DocumentFlow) {
  // The screen's own action list is left empty; any offered actions are drawn in a ChoiceGroup in
  // the extra slot instead, and when there are none the slot is null.
  ProblemScreen(
    stringResource(R.string.didit_doc_problem_out_of_tries_title),
    stringResource(R.string.didit_doc_problem_out_of_tries_body),
    emptyList(),
    { StepProgressHeader() },
    { ProblemMark(R.drawable.didit_ic_vf_ban, ProblemTone.NEUTRAL) },
    extra = if (problem.actions.isEmpty()) null else {
      {
        ChoiceGroup(label = null) { OutOfTriesActions(problem, flow) }
      }
    },
  )
}

/** "ISSUED IN / [flag] <country>" stat, tappable to change country when `changeCountry` is set. */
@Composable
fun IssuedInCard(country: Country, changeCountry: (() -> Unit)?, modifier: Modifier = Modifier) {
  val s = FlowColors.current
  val shape = RoundedCornerShape(16.dp)
  Row(
    modifier = modifier
      .fillMaxWidth()
      .border(1.dp, s.line, shape)
      .clip(shape)
      .background(s.surface)
      .then(if (changeCountry != null) Modifier.clickable(onClick = changeCountry) else Modifier)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    RemoteFlagView(countryCode = country.code, size = 24.dp)
    // The weighted column takes the leftover width, which pushes the optional Change label to the
    // trailing edge.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
      Text(stringResource(R.string.didit_doc_issued_in), style = FlowType.small, color = s.textSubtle)
      Text(country.name, style = FlowType.rowTitle, color = s.heading)
    }
    if (changeCountry != null) {
      Text(stringResource(R.string.didit_doc_change), style = FlowType.rowTitle, color = s.accent)
    }
  }
}

/** Good vs bad document-capture example, with an accessibility label. */
@Composable
fun DocumentExamples(kind: DocumentExample, isPassport: Boolean) {
  val likeLabel = stringResource(R.string.didit_doc_example_like)
  val notLikeLabel = stringResource(R.string.didit_doc_example_not_like)
  // The semantics of both tiles are cleared and replaced with one description, such as "<like
  // label>. <not like label>", so a screen reader reads the pair once instead of each caption.
  Row(
    modifier = Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = "$likeLabel. $notLikeLabel" },
    horizontalArrangement = Arrangement.spacedBy(14.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // The like tile draws a clean document (kind null), while the not-like tile draws the same
    // document with the given defect.
    ExampleTile(Modifier.weight(1f), isLike = true, likeLabel) { ExampleDocument(isPassport, null) }
    ExampleTile(Modifier.weight(1f), isLike = false, notLikeLabel) { ExampleDocument(isPassport, kind) }
  }
}

/** One example tile: image + a like (✓ success) / not-like (✕ danger) caption below it. */
@Composable
private fun ExampleTile(
  modifier: Modifier,
  isLike: Boolean,
  label: String,
  content: @Composable () -> Unit,
) {
  val isDark = ThemeManager.isDark
  // The caption colour follows the theme through the shared tone helpers, taking the second colour
  // of the SUCCESS pair for a good example.
  val accent = if (isLike) problemToneColors(ProblemTone.SUCCESS, isDark).second
  else dangerTextColor(isDark)
  // The tile border uses fixed green and red values that do not change with the theme.
  val borderColor = Color(if (isLike) 0xFF34C759 else 0xFFFF3B30)
  val shape = RoundedCornerShape(10.dp)
  Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(1.5851852f) // landscape ID card ratio
        .clip(shape)
        .border(1.dp, borderColor, shape),
    ) { content() }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
      Icon(
        painter = painterResource(if (isLike) R.drawable.didit_ic_vf_check else R.drawable.didit_ic_vf_x),
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        tint = accent,
      )
      Text(label, style = FlowType.small, color = accent)
    }
  }
}

/** A stylized document: portrait block + name lines + a 2-line MRZ strip for passports. */
@Composable
private fun ExampleDocument(isPassport: Boolean, kind: DocumentExample?) {
  // Each shade has a dark-theme and a light-theme value, chosen by ThemeManager.isDark.
  val isDark = ThemeManager.isDark
  val outer = Color(if (isDark) 0xFF232327 else 0xFFEDF0F6)
  val ink = Color(if (isDark) 0xFF5A5A63 else 0xFF9AA3B5)
  val card = Color(if (isDark) 0xFF3A3A42 else 0xFFC9D0DD)
  val isBlur = kind == DocumentExample.BLUR
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(outer)
      .drawWithContent {
        // The content is drawn first, so the glare circle is painted over the document rather than
        // under it.
        drawContent()
        if (kind == DocumentExample.GLARE) {
          // The glare is centred at 62% of the width and 42% of the height, with a radius of 38%
          // of the width. On a 200 px wide tile that puts the centre at x = 124 with a radius of
          // 76, fading from 95% white to transparent.
          val c = Offset(size.width * 0.62f, size.height * 0.42f)
          drawCircle(
            brush = Brush.radialGradient(listOf(Color.White.copy(alpha = 0.95f), Color.White.copy(alpha = 0f)), center = c, radius = size.width * 0.38f),
            radius = size.width * 0.38f, center = c,
          )
        }
      },
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .offset(x = if (kind == DocumentExample.CUT) 40.dp else 0.dp)
        .alpha(if (isBlur) 0.55f else 1f)
        .padding(10.dp),
    ) {
      Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Box(
          modifier = Modifier
            .width(if (isPassport) 34.dp else 30.dp).fillMaxHeight(if (isPassport) 0.78f else 0.7f)
            .background(card, RoundedCornerShape(4.dp)),
        ) { Box(Modifier.align(Alignment.Center).offset(y = (-4).dp).size(12.dp).background(ink, CircleShape)) }
        Column(modifier = Modifier.weight(1f).padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(if (isBlur) 5.dp else 6.dp)) {
          // Each fraction is the width of one name line, which gives four lines of uneven length.
          for (w in listOf(0.9f, 0.7f, 0.8f, 0.55f)) {
            Box(Modifier.fillMaxWidth(w).height(if (isBlur) 6.dp else 4.dp).background(ink.copy(alpha = if (isBlur) 0.6f else 1f), RoundedCornerShape(2.dp)))
          }
        }
      }
      // Only passports get the two-line strip, pinned to the bottom-left inside the 10 dp padding
      // and drawn over the rows above.
      if (isPassport) {
        Column(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
          repeat(2) { Box(Modifier.fillMaxWidth().height(if (isBlur) 5.dp else 3.dp).background(ink.copy(alpha = if (isBlur) 0.6f else 1f))) }
        }
      }
    }
  }
}
