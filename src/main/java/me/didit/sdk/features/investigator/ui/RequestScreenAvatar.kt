/*
 * Picks a message's avatar: the user icon for own messages, organization initials for agent
 * messages, and an info icon for all others.
 */
package me.didit.sdk.features.investigator.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.R
import me.didit.sdk.features.investigator.InvestigatorRequest

internal class RequestScreenAvatar(
    private val mine: Boolean,
    private val message: InvestigatorRequest.Message,
    private val organization: String
) {

    @Composable
    operator fun invoke() {
        // Mine is checked first, so an own message whose author is agent still shows the user
        // icon.
        when {
            mine -> {
                AvatarTile(iconRes = R.drawable.didit_ic_vf_user)
            }

            message.author == "agent" -> {
                AvatarTile(initials(organization))
            }

            else -> {
                AvatarTile(iconRes = R.drawable.didit_ic_flow_info)
            }
        }
    }
}
