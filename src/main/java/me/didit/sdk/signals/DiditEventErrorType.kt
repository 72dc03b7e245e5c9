/*
 * Kinds of failure reported through DiditEventException's type property.
 */
package me.didit.sdk.signals

enum class DiditEventErrorType { INVALID_TOKEN, EXPIRED_TOKEN, MONITORING_DISABLED, VALIDATION, DROPPED }
