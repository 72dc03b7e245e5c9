/*
 * Turns the ID-methods coordinator's state into one screen per IdMethodScreen case, and wires each
 * screen's buttons back to coordinator methods. Every coordinator value read here is collected as
 * Compose state, so any update recomposes the function and can switch the screen shown. User
 * actions go one way only: they become coordinator calls, and the coordinator then publishes the
 * next screen. The wallet branch chooses among many views using several inputs: the in-app
 * payload, the provider id, the intro flag, the chosen bank, and whether the screen is a launch or
 * a wait. Private helpers build the numbered step header and the "use another method" or "scan a
 * document" actions that most screens share.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.findActivity
import me.didit.sdk.core.utils.openInBrowser
import me.didit.sdk.features.consent.ui.BiometricConsentScreen
import me.didit.sdk.features.idmethods.BankIdCz
import me.didit.sdk.features.idmethods.ConnectIdBank
import me.didit.sdk.features.idmethods.ConnectIdBanks
import me.didit.sdk.features.idmethods.DigitalCredentialResult
import me.didit.sdk.features.idmethods.DigitalCredentials
import me.didit.sdk.features.idmethods.IdMethodScreen
import me.didit.sdk.features.idmethods.IdMethodsConfiguration
import me.didit.sdk.features.idmethods.IdMethodsCoordinator
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.features.idmethods.IdVerificationMethod
import me.didit.sdk.features.idmethods.UaePass
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle

/**
 * Passed as the tag argument to every openInBrowser call in this file.
 */
private const val TAG: String = "IdMethods"

/**
 * Step content for the ID-methods feature: renders the coordinator's current screen.
 */
@Composable
internal fun IdMethodsStepView(
    coordinator: IdMethodsCoordinator,
    countryCode: String,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onBack: (() -> Unit)?,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Needed by openInBrowser and findActivity in the wallet branches.
    val context = LocalContext.current
    // Each collectAsState subscribes for as long as this composable is in composition. A new value
    // from any of these flows recomposes the whole function and re-runs the screen selection
    // below.
    val configuration by coordinator.configuration.collectAsState()
    val screen by coordinator.screen.collectAsState()
    // Passed to the form and selfie screens, and it also blocks the change-country action while
    // true.
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val lookupValues by coordinator.lookupValues.collectAsState()
    // Read only on the LookupFailed screen, where it is subtracted from the configured attempt
    // limit.
    val attemptsUsed by coordinator.attemptsUsed.collectAsState()
    val lookupFailure by coordinator.lookupFailure.collectAsState()
    val authorizeUrl by coordinator.authorizeUrl.collectAsState()
    // Handed to configuration.maxAttempts, which yields the limit actually used for the
    // remaining-attempts count.
    val reportedMaxAttempts by coordinator.reportedMaxAttempts.collectAsState()
    val lookupRetryAllowed by coordinator.lookupRetryAllowed.collectAsState()
    val digitalCredentialsRequest by coordinator.digitalCredentialsRequest.collectAsState()
    // Scoped to this composition; launches the digital-credential request.
    val coroutineScope = rememberCoroutineScope()

    // Country row: shown only on screens the model allows. "Change country" steps back via onBack
    // and does nothing while a submission is in flight.
    val countryChange: (() -> Unit)? = onBack?.let { back -> { if (!isSubmitting) back() } }
    // When onBack is null, countryChange is null too, so any row built here carries no change
    // action.
    val row: IdMethodCountryRow? =
        if (IdMethodsModel.screenShowsCountryRow(screen, onBack != null)) {
            IdMethodCountryRow(countryCode = countryCode, onChangeCountry = countryChange)
        } else {
            null
        }
    // Passed as showsCountryRow to the alternative-method checks, so whether "use another method"
    // is offered can depend on the row being visible.
    val hasCountryRow = row != null

    // Read only by the wallet screens; inAppWallet also selects the failure view on WalletFailed.
    val inAppWallet by coordinator.inAppWallet.collectAsState()
    val connectIdBanks by coordinator.connectIdBanks.collectAsState()
    val connectIdIntro by coordinator.connectIdIntro.collectAsState()

    // Pre-resolved for the ConnectID in-app screens: the user's chosen bank and its authorize URL.
    val banks = connectIdBanks
    // The bank is non-null only when the list is Ready and its chosen id matches a bank. For
    // example, chosen "b2" among banks b1 and b2 gives b2. Any other state gives null, which sends
    // a ConnectID launch to the bank list rather than opening a bank.
    val bank: ConnectIdBank? =
        (banks as? ConnectIdBanks.Ready)?.let { ready -> ready.banks.firstOrNull { it.id == ready.chosen } }
    // Copied into a plain val because a delegated local can't be smart cast; the null checks below
    // then let url be passed as a non-null value.
    val url = authorizeUrl

    // Binding the screen to a plain val lets each branch smart cast it and read its fields.
    when (val current = screen) {
        is IdMethodScreen.Entry, is IdMethodScreen.DocumentChooser -> {
            // Entry and DocumentChooser share one screen. The chooser lists document groups and
            // never shows the wallet-picker title.
            IdMethodsEntryScreen(
                groups = if (current is IdMethodScreen.DocumentChooser) {
                    configuration.documentGroups()
                } else {
                    configuration.groups()
                },
                countryCode = countryCode,
                showWalletPickerTitle = current !is IdMethodScreen.DocumentChooser && configuration.isWalletPicker,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onChangeCountry = row?.onChangeCountry,
                onSelect = coordinator::select,
                modifier = modifier,
            )
        }

        is IdMethodScreen.LookupForm -> IdLookupFormScreen(
            fields = configuration.lookupFields(),
            values = lookupValues,
            consent = configuration.lookupConsent(),
            isSubmitting = isSubmitting,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onValueChange = coordinator::updateLookupValue,
            onSubmit = coordinator::continueFromForm,
            onUseAnotherMethod = useAnotherMethodAction(
                coordinator = coordinator,
                configuration = configuration,
                current = IdVerificationMethod.ID_LOOKUP,
                showsCountryRow = hasCountryRow,
            ),
            needsSelfie = configuration.entry.idLookup.needsSelfie,
            countryCode = countryCode,
            row = row,
        )

        is IdMethodScreen.LookupBiometricConsent -> BiometricConsentScreen(
            stepIndex = currentFeatureIndex,
            totalSteps = totalFeatures,
            onClose = onClose,
            onGiven = coordinator::consentGiven,
            onEnded = coordinator::consentEnded,
        )

        is IdMethodScreen.LookupSelfieIntro -> {
            // Back on the selfie intro returns to the lookup form rather than leaving the step.
            val header = stepHeader(currentFeatureIndex, totalFeatures, onClose) {
                coordinator.backToLookupForm()
            }
            // The next button moves to selfie capture; the captured selfie is submitted from the
            // LookupSelfie screen.
            LookupSelfieNextView(
                header = header,
                onNext = coordinator::continueToSelfieCapture,
                row = row,
            )
        }

        is IdMethodScreen.LookupSelfie -> IdLookupSelfieScreen(
            isSubmitting = isSubmitting,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onSelfieCaptured = { selfie ->
                coordinator.submitLookup(selfie)
            },
            onBack = { coordinator.backToLookupForm() },
            footerAction = useAnotherMethodAction(
                coordinator = coordinator,
                configuration = configuration,
                current = IdVerificationMethod.ID_LOOKUP,
                showsCountryRow = hasCountryRow,
            ),
            modifier = modifier,
            row = row,
        )

        is IdMethodScreen.LookupFailed -> {
            // No showsCountryRow is passed, so the default false applies here. The same action
            // serves as the header's back button and as the fallback exit.
            val failureExit = useAnotherMethodAction(coordinator, configuration, IdVerificationMethod.ID_LOOKUP)
            // When the lookup may fall back to a document, that offer is preferred over "use
            // another method".
            val failureFallback = if (configuration.canFallBackToDocument(IdVerificationMethod.ID_LOOKUP)) {
                coordinator::goToDocuments
            } else {
                null
            }
            val failureOutcome = lookupFailure
            // Computed from the configured limit minus attempts used. For example, a limit of 3
            // with 1 used shows 2. Nothing here clamps the result.
            val failureAttempts = configuration.maxAttempts(reportedMaxAttempts) - attemptsUsed
            val failureRetryAllowed = lookupRetryAllowed
            val failureHeader = stepHeader(currentFeatureIndex, totalFeatures, onClose, failureExit)
            // onUseAnotherMethod is set only when there is no document fallback, so at most one of
            // the two exits appears.
            LookupFailedView(
                failure = failureOutcome,
                attemptsRemaining = failureAttempts,
                canTryAgain = failureRetryAllowed,
                header = failureHeader,
                onTryAgain = coordinator::retryLookup,
                onUseDocument = failureFallback,
                onUseAnotherMethod = if (failureFallback == null) failureExit else null,
            )
        }

        is IdMethodScreen.WalletLaunch, is IdMethodScreen.WalletWaiting -> {
            // Non-null only on WalletLaunch; later branches use it to tell launching apart from
            // waiting.
            val launch = current as? IdMethodScreen.WalletLaunch
            // The cast can't fail, because this branch matches only WalletLaunch and
            // WalletWaiting.
            val providerId = launch?.providerId
                ?: (current as IdMethodScreen.WalletWaiting).providerId
            val provider = configuration.provider(providerId)
            // Serves as the back action in every wallet header below; it is null when the
            // configuration offers no alternative.
            val walletExit = useAnotherMethodAction(
                coordinator = coordinator,
                configuration = configuration,
                current = IdVerificationMethod.WALLET,
                providerId = providerId,
                showsCountryRow = hasCountryRow,
            )
            // onLaunch is true only on WalletLaunch. When documents are fallback-only, the footer
            // then offers "use another method" instead of scanning.
            val walletOther = otherWay(
                coordinator = coordinator,
                configuration = configuration,
                method = IdVerificationMethod.WALLET,
                providerId = providerId,
                labelRes = R.string.didit_idm_scan_document_instead,
                showsCountryRow = hasCountryRow,
                onLaunch = launch != null,
            )
            // A plain copy so the non-null check in the first branch smart casts it.
            val payload = inAppWallet
            // Branches are checked in order and the first match wins. An in-app payload overrides
            // every provider-specific view. The "connectid" cases run in order: waiting, intro,
            // chosen bank, then bank list.
            when {
                payload != null -> {
                    val header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit)
                    WalletDirectView(
                        provider = provider,
                        countryCode = countryCode,
                        payload = payload,
                        header = header,
                        onSignIn = coordinator::submitInAppWallet,
                        onCancel = coordinator::cancelInAppWallet,
                        footerAction = walletOther,
                        row = row,
                    )
                }
                // Only on WalletWaiting; a ConnectID WalletLaunch falls through to the intro,
                // opening or bank-list checks.
                providerId == "connectid" && current is IdMethodScreen.WalletWaiting -> {
                    // Waiting on the ConnectID result: show the checking state.
                    ConnectIdCheckingView(
                        bank = bank,
                        header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                        row = row,
                    )
                }
                // While the intro flag is set, the intro is shown even if a bank was already
                // chosen.
                providerId == "connectid" && connectIdIntro -> {
                    // ConnectID intro before the bank list.
                    ConnectIdIntroView(
                        header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                        onContinue = coordinator::continueToConnectIdBanks,
                        footerAction = walletOther,
                        row = row,
                        provider = provider,
                    )
                }
                // Keyed on url, so the effect runs when this branch first appears and again
                // whenever the URL changes. It does nothing while url is null. If the browser
                // can't be opened, the coordinator is told to start the wallet sign-in instead.
                providerId == "connectid" && bank != null -> {
                    // Open the chosen bank's authorize URL; fall back to the wallet sign-in when it can't be opened.
                    LaunchedEffect(url) {
                        if (url != null) {
                            if (openInBrowser(context, url, TAG)) {
                                coordinator.didOpenWallet(providerId)
                            } else {
                                coordinator.startWalletSignIn(providerId)
                            }
                        }
                    }
                    ConnectIdOpeningView(
                        header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                        row = row,
                    )
                }
                // Reached when no bank matches the chosen id. Closing the list calls onExit rather
                // than onClose.
                providerId == "connectid" -> {
                    val bankList = connectIdBanks
                    ConnectIdBanksView(
                        state = bankList,
                        header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                        onSelect = coordinator::chooseConnectIdBank,
                        onRetry = coordinator::loadConnectIdBanks,
                        onClose = onExit,
                        footerAction = walletOther,
                        row = row,
                        provider = provider,
                    )
                }
                (UaePass.isWallet(providerId) || BankIdCz.isWallet(providerId)) && launch != null -> {
                    // Reports didOpenWallet only when the browser actually opened; a failed open
                    // leaves the state unchanged.
                    val openWallet: () -> Unit = {
                        if (url != null && openInBrowser(context, url, TAG)) {
                            coordinator.didOpenWallet(providerId)
                        }
                    }
                    // Opens the wallet automatically once per URL value, and the same lambda backs
                    // the manual "open again" button.
                    LaunchedEffect(url) {
                        openWallet()
                    }
                    // BankID CZ reuses the waiting screen with the opening copy; UAE PASS has its own opening screen.
                    val openSlowBody = if (BankIdCz.isWallet(providerId)) R.string.didit_idm_uae_pass_opening_body else null
                    // In both views the reopen button is hidden when there is no URL.
                    if (BankIdCz.isWallet(providerId)) {
                        WalletWaitingView(
                            provider = provider,
                            header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                            onOpenWallet = if (url != null) openWallet else null,
                            footerAction = walletOther,
                            row = row,
                            bodyRes = openSlowBody,
                        )
                    } else {
                        UaePassOpeningView(
                            header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                            onOpenAgain = if (url != null) openWallet else null,
                        )
                    }
                }
                // Any other provider on WalletLaunch. A pending platform credential request takes
                // precedence over the authorize URL.
                launch != null -> {
                    // Use the platform credential request when there is one, otherwise open the authorize URL.
                    val openGoogleWallet: () -> Unit = {
                        val request = digitalCredentialsRequest
                        val launchUrl = authorizeUrl
                        if (request != null) {
                            // The credential request needs an Activity; without one report no credential.
                            val activity = findActivity(context)
                            // Without an Activity, NoCredential is reported at once and the
                            // platform request is never attempted.
                            if (activity == null) {
                                coordinator.onDigitalCredentialResult(DigitalCredentialResult.NoCredential)
                            } else {
                                // The scope belongs to this composition. If the composable leaves
                                // composition, the coroutine is cancelled and no result is
                                // delivered.
                                coroutineScope.launch {
                                    // Suspends until the request returns, then hands the result to
                                    // the coordinator, which decides the next screen.
                                    val result = DigitalCredentials.request(activity, request)
                                    coordinator.onDigitalCredentialResult(result)
                                }
                            }
                        } else if (launchUrl != null && openInBrowser(context, launchUrl, TAG)) {
                            coordinator.didOpenWallet(providerId)
                        }
                    }
                    // isPlatformFlow tells the view that its button starts a platform credential
                    // request rather than opening a link.
                    WalletLaunchView(
                        provider = provider,
                        launchUrl = url,
                        header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                        onOpenWallet = openGoogleWallet,
                        footerAction = walletOther,
                        row = row,
                        isPlatformFlow = digitalCredentialsRequest != null,
                    )
                }
                // Reached only on WalletWaiting, because the launch case is caught above; the view
                // simply waits for the coordinator to change screen.
                digitalCredentialsRequest != null -> {
                    // A platform credential request is in flight; its result arrives via onDigitalCredentialResult.
                    WalletProcessingView(onClose = onClose)
                }
                else -> {
                    // Back from the wallet: offer to open it again.
                    WalletWaitingView(
                        provider = provider,
                        header = stepHeader(currentFeatureIndex, totalFeatures, onClose, walletExit),
                        onOpenWallet = if (url != null) {
                            { openInBrowser(context, url, TAG) }
                        } else {
                            // Reopening from this screen does not call didOpenWallet, unlike the
                            // launch paths.
                            null
                        },
                        footerAction = walletOther,
                        row = row,
                        isPlatformFlow = digitalCredentialsRequest != null,
                        bodyRes = if (BankIdCz.isWallet(providerId)) R.string.didit_idm_uae_pass_opening_body else null,
                    )
                }
            }
        }

        is IdMethodScreen.WalletConfirmed -> WalletConfirmedView(
            provider = configuration.provider(current.providerId),
            header = stepHeader(currentFeatureIndex, totalFeatures, onClose, onBack = null),
        )

        is IdMethodScreen.WalletFailed -> {
            // The header's back action is "use another method" with no country row, so it may be
            // null.
            val providerId = current.providerId
            val provider = configuration.provider(providerId)
            val header = stepHeader(
                currentFeatureIndex,
                totalFeatures,
                onClose,
                useAnotherMethodAction(
                    coordinator = coordinator,
                    configuration = configuration,
                    current = IdVerificationMethod.WALLET,
                    providerId = providerId,
                ),
            )
            // Only this choice differs by provider; ConnectID and in-app failures use it, and UAE
            // PASS uses goToEntry directly.
            val onTryAgain: () -> Unit = if (BankIdCz.isWallet(providerId)) {
                // BankID CZ retries from the method picker.
                { coordinator.goToEntry() }
            } else {
                { coordinator.startWalletSignIn(providerId) }
            }
            // Uses the "scan ID" label, and is swapped for "use another method" when no document
            // fallback exists.
            val footer = otherWay(
                coordinator,
                configuration,
                IdVerificationMethod.WALLET,
                providerId,
                R.string.didit_idm_scan_id_instead,
            )
            // Order matters: ConnectID is checked first, then UAE PASS, then a leftover in-app
            // payload, and finally the generic view.
            when {
                // ConnectID can also switch to another bank.
                providerId == "connectid" -> ConnectIdFailedView(
                    failure = current.failure,
                    bank = bank,
                    header = header,
                    onTryAgain = onTryAgain,
                    onChooseAnotherBank = coordinator::chooseAnotherConnectIdBank,
                    footerAction = footer,
                )
                // UAE PASS has its own failure screen; "try again" goes back to the method picker.
                UaePass.isWallet(providerId) -> UaePassFailedView(
                    kind = UaePass.errorKind(current.failure, current.reason),
                    header = header,
                    onRetry = coordinator::goToEntry,
                    onUseAnotherMethod = if (configuration.canFallBackToDocument(IdVerificationMethod.WALLET)) {
                        // Documents are preferred when allowed; otherwise the alternative-method
                        // action is used, which can be null.
                        coordinator::goToDocuments
                    } else {
                        useAnotherMethodAction(
                            coordinator = coordinator,
                            configuration = configuration,
                            current = IdVerificationMethod.WALLET,
                            providerId = providerId,
                        )
                    },
                )
                // Chosen when the in-app payload is still set after the failure.
                inAppWallet != null -> InAppWalletFailedView(
                    provider = provider,
                    failure = current.failure,
                    header = header,
                    onTryAgain = onTryAgain,
                    footerAction = footer,
                )
                else -> WalletFailedView(
                    provider = provider,
                    header = header,
                    onTryAgain = onTryAgain,
                    footerAction = footer,
                    hidesFooter = !configuration.canFallBackToDocument(IdVerificationMethod.WALLET),
                    // Google Wallet gets its own copy
                    isGoogleWallet = providerId == "google_wallet",
                )
            }
        }

        is IdMethodScreen.WalletVerified -> ConnectIdVerifiedView(
            identity = current.identity,
            header = stepHeader(currentFeatureIndex, totalFeatures, onClose, onBack = null),
            onContinue = coordinator::continueFromVerified,
            provider = configuration.provider(current.providerId),
        )

        is IdMethodScreen.Declined -> NoWayLeftView(
            header = stepHeader(currentFeatureIndex, totalFeatures, onClose, onBack = null),
            alternativeAction = useAnotherMethodAction(
                coordinator = coordinator,
                configuration = configuration,
                current = current.method,
                providerId = current.providerId,
            ),
            onClose = onExit,
            wallet = if (current.method == IdVerificationMethod.WALLET) {
                // The wallet name is resolved only for wallet declines that carry a provider id;
                // otherwise it stays null.
                current.providerId?.let { configuration.provider(it).name }
            } else {
                null
            },
            // Google Wallet gets its own copy
            isGoogleWallet = current.providerId == "google_wallet",
        )
    }
}

// MARK: - Header + cross-flow actions

private fun stepHeader(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onBack: (() -> Unit)?,
): (@Composable () -> Unit) = {
    FeatureStepsHeader(
        step = currentFeatureIndex + 1,
        totalSteps = totalFeatures,
        onBack = onBack,
        onClose = onClose,
    )
}

/**
 * Ghost footer action: scan a document when the method may fall back to one, otherwise "use another method"
 * (or nothing when there is no alternative).
 */
@Composable
private fun otherWay(
    coordinator: IdMethodsCoordinator,
    configuration: IdMethodsConfiguration,
    method: IdVerificationMethod,
    providerId: String?,
    labelRes: Int,
    showsCountryRow: Boolean = false,
    onLaunch: Boolean = false,
): ProblemAction? = when {
    // Example: if the method can fall back, and this is a launch, and documents are fallback-only,
    // the action is "use another method". That action becomes null when useAnotherMethodAction
    // returns null. When the method can't fall back at all, the same path is taken. Otherwise the
    // footer scans a document using the caller's label.
    !configuration.canFallBackToDocument(method) || (onLaunch && configuration.documentIsFallbackOnly()) ->
        useAnotherMethodAction(coordinator, configuration, method, providerId, showsCountryRow)?.let { action ->
            ProblemAction(
                text = stringResource(R.string.didit_id_methods_use_another_method),
                style = ProblemActionStyle.GHOST,
                onClick = action,
            )
        }
    else -> ProblemAction(
        text = stringResource(labelRes),
        style = ProblemActionStyle.GHOST,
        onClick = coordinator::goToDocuments,
    )
}

/**
 * The screen's "use another method" action, or `null` when the configuration offers no alternative.
 */
private fun useAnotherMethodAction(
    coordinator: IdMethodsCoordinator,
    configuration: IdMethodsConfiguration,
    current: IdVerificationMethod,
    providerId: String? = null,
    showsCountryRow: Boolean = false,
): (() -> Unit)? = if (configuration.hasAlternativeMethod(current, providerId, showsCountryRow)) {
    { coordinator.goToEntry() }
} else {
    // Callers pass this null straight on as a header back action or a footer click. Every non-null
    // result sends the user to the method picker.
    null
}
