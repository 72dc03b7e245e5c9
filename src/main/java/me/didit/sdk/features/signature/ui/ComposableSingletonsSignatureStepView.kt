/*
 * Declares fixed, parameterless icon composables for the signature step as top-level values, each
 * created once and reusable as slot content. Most wrap BankRowIcon with the document or seal
 * drawable, or VfMark with an alert, clock or x drawable and a REVIEW or NEUTRAL tone. One pair
 * nests: lambda-10 passes lambda-9 into BrandHaloMark.
 */
package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.BankRowIcon
import me.didit.sdk.features.bank.ui.BrandHaloMark
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.theme.ThemeManager

/**
 * lambda-1, lambda-2, lambda-8 and lambda-11 draw the same document icon, yet each is its own
 * instance.
 */
internal val `lambda-1`: @Composable () -> Unit = {
    BankRowIcon(resourceId = R.drawable.didit_ic_signature_document)
}

internal val `lambda-2`: @Composable () -> Unit = {
    BankRowIcon(resourceId = R.drawable.didit_ic_signature_document)
}

/**
 * lambda-3, lambda-5 and lambda-7 are identical alert marks with REVIEW tone, and lambda-6 and
 * lambda-13 are identical x marks. They are still distinct objects, so they never compare equal by
 * reference.
 */
internal val `lambda-3`: @Composable () -> Unit = {
    VfMark(
        drawableRes = R.drawable.didit_ic_vf_alert,
        tone = FlowMarkTone.REVIEW,
    )
}

internal val `lambda-4`: @Composable () -> Unit = {
    VfMark(
        drawableRes = R.drawable.didit_ic_vf_clock,
        tone = FlowMarkTone.NEUTRAL,
    )
}

internal val `lambda-5`: @Composable () -> Unit = {
    VfMark(
        drawableRes = R.drawable.didit_ic_vf_alert,
        tone = FlowMarkTone.REVIEW,
    )
}

internal val `lambda-6`: @Composable () -> Unit = {
    VfMark(
        drawableRes = R.drawable.didit_ic_vf_x,
        tone = FlowMarkTone.NEUTRAL,
    )
}

internal val `lambda-7`: @Composable () -> Unit = {
    VfMark(
        drawableRes = R.drawable.didit_ic_vf_alert,
        tone = FlowMarkTone.REVIEW,
    )
}

internal val `lambda-8`: @Composable () -> Unit = {
    BankRowIcon(resourceId = R.drawable.didit_ic_signature_document)
}

/**
 * The contentDescription is null, so accessibility services skip this icon. The 36dp size and
 * button1 tint are set here, not by a wrapper.
 */
internal val `lambda-9`: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.didit_ic_signature_document),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
        tint = ThemeManager.button1,
    )
}

internal val `lambda-10`: @Composable () -> Unit = {
    BrandHaloMark(true, `lambda-9`)
}

internal val `lambda-11`: @Composable () -> Unit = {
    BankRowIcon(resourceId = R.drawable.didit_ic_signature_document)
}

/**
 * This is the only entry that uses the seal drawable.
 */
internal val `lambda-12`: @Composable () -> Unit = {
    BankRowIcon(resourceId = R.drawable.didit_ic_signature_seal)
}

internal val `lambda-13`: @Composable () -> Unit = {
    VfMark(
        drawableRes = R.drawable.didit_ic_vf_x,
        tone = FlowMarkTone.NEUTRAL,
    )
}
