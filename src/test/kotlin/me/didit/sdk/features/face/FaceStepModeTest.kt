/*
 * Checks which selfie intro copy each face step shows, and whether the step runs active liveness,
 * given the step and the session's liveness method.
 */
package me.didit.sdk.features.face

import me.didit.sdk.features.face.flow.isActiveLivenessStep
import me.didit.sdk.features.face.ui.SelfieIntroMode
import me.didit.sdk.features.face.ui.selfieIntroMode
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceStepModeTest {
    @Test
    fun ageEstimationAndFaceMatchTakeTheirOwnCopyAndMethod() {
        // Face match gets MATCH even with flashing. Age estimation gets AGE unless the method is
        // flashing, and liveness with no method gets the plain selfie.
        assertEquals(SelfieIntroMode.MATCH, selfieIntroMode(SessionCurrentStep.FACE_MATCH, LivenessMethod.FLASHING))
        assertEquals(SelfieIntroMode.AGE, selfieIntroMode(SessionCurrentStep.AGE_ESTIMATION, LivenessMethod.PASSIVE))
        assertEquals(SelfieIntroMode.FLASHING, selfieIntroMode(SessionCurrentStep.AGE_ESTIMATION, LivenessMethod.FLASHING))
        assertEquals(SelfieIntroMode.SELFIE, selfieIntroMode(SessionCurrentStep.LIVENESS, null))
        // Face match always takes the passive selfie; the other steps follow the session's method.
        assertFalse(isActiveLivenessStep(SessionCurrentStep.FACE_MATCH, LivenessMethod.ACTIVE_3D))
        assertTrue(isActiveLivenessStep(SessionCurrentStep.AGE_ESTIMATION, LivenessMethod.ACTIVE_3D))
        assertFalse(isActiveLivenessStep(SessionCurrentStep.LIVENESS, LivenessMethod.PASSIVE))
    }
}
