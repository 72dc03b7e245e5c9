/*
 * Declares one top-level string constant used as a front-side-again code.
 */
package me.didit.sdk.features.document.upload

const val FRONT_AGAIN_CODE = "FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED"
