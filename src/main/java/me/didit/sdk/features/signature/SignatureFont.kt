package me.didit.sdk.features.signature

import me.didit.sdk.R

// A handwritten face a typed mark is drawn in.
enum class SignatureFont(val wire: String, val resource: Int) {
    /**
     * wire is the font's external name, and resource is the face typedPaint loads.
     */
    CAVEAT("caveat", R.font.didit_signature_caveat),
    DANCING("dancing", R.font.didit_signature_dancing),
    DELAFIELD("delafield", R.font.didit_signature_delafield);
}
