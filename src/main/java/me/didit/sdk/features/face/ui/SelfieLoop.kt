package me.didit.sdk.features.face.ui

import androidx.annotation.DrawableRes
import androidx.annotation.RawRes

import me.didit.sdk.R

/** Selfie how-to art per flow: the light and dark loops, their posters and first frames, and
 *  the height of the box the art sits in. */
internal enum class SelfieLoop(
    @RawRes val light: Int,
    @RawRes val dark: Int,
    @DrawableRes val posterLight: Int,
    @DrawableRes val posterDark: Int,
    @DrawableRes val firstLight: Int,
    @DrawableRes val firstDark: Int,
    /** The height in dp of the box the art sits in. */
    val boxHeightDp: Int,
) {
    /**
     * Box heights differ per flow (300, 220 and 210 dp), so each entry's art should fit its own
     * box. Unlike SelfieIntroMode, there is no FLASHING entry here.
     */
    SELFIE(
        light = R.raw.didit_selfie_howto_light,
        dark = R.raw.didit_selfie_howto_dark,
        posterLight = R.drawable.didit_selfie_howto_poster_light,
        posterDark = R.drawable.didit_selfie_howto_poster_dark,
        firstLight = R.drawable.didit_selfie_howto_first_light,
        firstDark = R.drawable.didit_selfie_howto_first_dark,
        boxHeightDp = 300,
    ),
    /**
     * All six resources in an entry come from one flow's set and have matching light and dark
     * variants.
     */
    AGE(
        light = R.raw.didit_age_selfie_light,
        dark = R.raw.didit_age_selfie_dark,
        posterLight = R.drawable.didit_age_selfie_poster_light,
        posterDark = R.drawable.didit_age_selfie_poster_dark,
        firstLight = R.drawable.didit_age_selfie_first_light,
        firstDark = R.drawable.didit_age_selfie_first_dark,
        boxHeightDp = 220,
    ),
    MATCH(
        light = R.raw.didit_face_match_light,
        dark = R.raw.didit_face_match_dark,
        posterLight = R.drawable.didit_face_match_poster_light,
        posterDark = R.drawable.didit_face_match_poster_dark,
        firstLight = R.drawable.didit_face_match_first_light,
        firstDark = R.drawable.didit_face_match_first_dark,
        boxHeightDp = 210,
    ),
}
