/*
 * Groups of parties a key person can belong to in KYB.
 */
package me.didit.sdk.features.kyb.components

enum class PartySection { UBO, SHAREHOLDER, REPRESENTATIVE }
