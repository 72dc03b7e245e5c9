package me.didit.sdk.signals

/**
 * Marks APIs that are exposed for SDK-internal use only.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class InternalDiditApi
