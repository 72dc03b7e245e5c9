/*
 * Holds fixed, argument-free composable content blocks for the bank step screen as top-level
 * values, so each is built once and the same instance is reused wherever it is passed.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.R
import me.didit.sdk.ui.components.StateIllustration
import me.didit.sdk.ui.components.StateScene

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val lambda_1: @Composable (() -> Unit) =
    @Composable {
        // The first three blocks only forward to their matching BankStepViewLambda functions.
        BankStepViewLambda1()
    }

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val lambda_2: @Composable (() -> Unit) =
    @Composable {
        BankStepViewLambda2()
    }

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val lambda_3: @Composable (() -> Unit) =
    @Composable {
        BankStepViewLambda3()
    }

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val lambda_4: @Composable (() -> Unit) =
    @Composable {
        // Draws the bank feature icon resource through BankRowIcon.
        BankRowIcon(R.drawable.didit_ic_feature_bank)
    }

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal val lambda_5: @Composable (() -> Unit) =
    @Composable {
        // Shows the illustration for the bank-continued scene.
        StateIllustration(StateScene.BANK_CONTINUED)
    }
