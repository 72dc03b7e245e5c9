/*
 * Checks how InvestigatorLink.parse reads request and decision links: the kind from the path, the
 * id, an optional language segment, and the token from the fragment.
 */
package me.didit.sdk.features.investigator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class InvestigatorLinkTest {
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val token = "a".repeat(64)

    @Test
    fun parsesRequestAndDecisionLinksWithTheirTokens() {
        // The token is found among other fragment parameters; spaces around the link and a
        // trailing slash are accepted.
        assertEquals(
            InvestigatorLink(InvestigatorLinkKind.REQUEST, id, token, "es"),
            InvestigatorLink.parse("https://host/es/investigator-request/$id#x=1&token=$token"),
        )
        assertEquals(
            InvestigatorLink(InvestigatorLinkKind.DECISION, id, token),
            InvestigatorLink.parse(" https://host/investigator-decision/$id/#token=$token "),
        )
        // A missing or uppercase token, another path or plain text all give null.
        assertNull(InvestigatorLink.parse("https://host/investigator-request/$id"))
        assertNull(InvestigatorLink.parse("https://host/investigator-request/$id#token=${token.uppercase()}"))
        assertNull(InvestigatorLink.parse("https://host/session/$id#token=$token"))
        assertNull(InvestigatorLink.parse("not a link at all"))
    }
}
