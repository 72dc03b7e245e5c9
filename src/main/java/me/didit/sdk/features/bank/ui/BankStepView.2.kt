package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.bank.BankFailure
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankScreen
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.ui.components.FeatureStepsHeader

// Entry point of the bank step: picks the back action for the current screen and
// lays out the header and the screen body.
@Composable
fun BankScreenContent(
    state: BankState,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    actions: BankActions,
) {
    // Route the bank step's back button to the right screen. Screens without a case here
    // get no back action.
    val unsupported = state.resultKind == BankResultKind.Failure(BankFailure.UNSUPPORTED)
    // Falls to null for LOADING, INTRO, CLOSE_MATCH, CREDENTIAL_FORM, WAITING and CONTINUED, and
    // for RESULT unless the takeIf condition holds.
    val back: (() -> Unit)? = when (state.screen) {
        BankScreen.PICKER -> actions::goToIntro
        // Country uses backToPicker, a different action from the goToPicker used by CONSENT and
        // AMOUNTS.
        BankScreen.COUNTRY -> actions::backToPicker
        // Consent returns straight to the picker, not to the screen shown before it.
        BankScreen.CONSENT -> actions::goToPicker
        BankScreen.ACCOUNTS -> actions::goBackFromAccounts
        BankScreen.MICRODEPOSIT, BankScreen.STATEMENT -> actions::leaveFallback
        BankScreen.AMOUNTS -> actions::goToPicker
        BankScreen.NO_ROUTE, BankScreen.OTHER_WAYS -> actions::leaveOtherWays
        BankScreen.ACCOUNT_FORM -> actions::leaveAccountForm
        BankScreen.ACCOUNT_CONFIRM -> actions::editAccount
        // Only an unsupported result that offers "Choose another bank" backs out to the picker.
        BankScreen.RESULT -> actions::goToPicker.takeIf { !isReceipt(state) && unsupported && state.resultActions.chooseAnotherBank }
        else -> null
    }

    BankScreenContainer {
        // The header sits above the body and gets the back action computed for the same screen.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = back,
            onClose = onClose,
            modifier = Modifier.padding(horizontal = 4.dp).offset(y = 16.dp),
        )
        when (state.screen) {
            BankScreen.LOADING -> BankLoadingScreen()
            BankScreen.INTRO -> IntroScreen(state, actions)
            BankScreen.PICKER -> PickerScreen(state, actions)
            BankScreen.COUNTRY -> CountryScreen(state, actions)
            BankScreen.CONSENT -> ConsentScreen(state, actions)
            // AccountsScreen is called with the container's scope as its receiver.
            BankScreen.ACCOUNTS -> this.AccountsScreen(state, actions)
            BankScreen.CLOSE_MATCH -> CloseMatchScreen(state, actions)
            BankScreen.MICRODEPOSIT -> MicrodepositScreen(state, actions)
            BankScreen.AMOUNTS -> DepositAmountsScreen(state, actions)
            BankScreen.STATEMENT -> StatementScreen(state, actions)
            BankScreen.ACCOUNT_FORM -> AccountFormScreen(state, actions)
            BankScreen.ACCOUNT_CONFIRM -> AccountConfirmScreen(state, actions)
            BankScreen.CREDENTIAL_FORM -> CredentialFormScreen(state, actions)
            BankScreen.WAITING -> WaitingScreen(state)
            // Receipt is tested first, so a receipt is shown even when the result kind is
            // unsupported. This matches the back action above, which also excludes receipts.
            BankScreen.RESULT -> when {
                isReceipt(state) -> ReceiptScreen(state, actions)
                unsupported -> UnsupportedScreen(state, actions)
                else -> OutcomeScreen(state, actions)
            }

            BankScreen.NO_ROUTE -> NoRouteScreen(state, actions)
            BankScreen.OTHER_WAYS -> OtherWaysScreen(state, actions)
            BankScreen.CONTINUED -> ContinuedScreen(actions)
        }
    }
}
