/*
 * Holds the fixed tip lists for the document and selfie cameras. Each tip pairs a drawable with a
 * title string and an optional detail string.
 */
package me.didit.sdk.features.document.camera

import androidx.annotation.StringRes

import me.didit.sdk.R

data class CameraTip(
    val icon: Int,
    @StringRes val title: Int,
    @StringRes val detail: Int? = null,
) {
    companion object {
        /**
         * All three document tips set only a title.
         */
        val DOCUMENT = listOf(
            CameraTip(R.drawable.didit_ic_vf_sun, R.string.didit_document_camera_recommendation_1),
            CameraTip(R.drawable.didit_ic_flow_search, R.string.didit_document_camera_recommendation_2),
            CameraTip(R.drawable.didit_ic_vf_ban, R.string.didit_document_camera_recommendation_3),
        )

        /**
         * Only the first two selfie tips carry a detail string; the other three set only a title.
         */
        val SELFIE = listOf(
            CameraTip(R.drawable.didit_ic_vf_sun, R.string.didit_face_intro_tip_light_title, R.string.didit_face_intro_tip_light_body),
            CameraTip(R.drawable.didit_ic_eye_slash, R.string.didit_face_intro_tip_face_title, R.string.didit_face_intro_tip_face_body),
            CameraTip(R.drawable.didit_ic_vf_eye, R.string.didit_face_tip_look_at_camera),
            CameraTip(R.drawable.didit_ic_vf_smartphone, R.string.didit_face_intro_flash_tip_hold),
            CameraTip(R.drawable.didit_ic_vf_user, R.string.didit_face_tip_only_you),
        )
    }
}
