/*
 * Runs the suspending request inline and returns its result, adding no dispatcher or scope.
 */
package me.didit.sdk.features.kyb

internal suspend inline fun <T> outlivingTheScreen(crossinline request: suspend () -> T): T =
    request()
