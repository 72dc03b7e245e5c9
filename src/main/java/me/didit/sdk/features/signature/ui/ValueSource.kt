/*
 * Lists five value sources: date, ID, contact, company and session.
 */
package me.didit.sdk.features.signature.ui

internal enum class ValueSource { DATE, ID, CONTACT, COMPANY, SESSION }
