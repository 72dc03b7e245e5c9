package me.didit.sdk.features.investigator.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.investigator.InvestigatorRequest

/** The avatar beside a thread message: the person's, the organization's initials, or the system's. */
@Composable
internal fun RequestMessageContent(fromMe: Boolean, message: InvestigatorRequest.Message, organizationName: String) =
    RequestScreenAvatar(fromMe, message, organizationName)()
