package me.didit.sdk.features.signature

/** Carries the current receipt's adoption over to the fresh one when both have the same id. */
internal fun keepAdoption(fresh: SignatureReceipt, current: SignatureReceipt?): SignatureReceipt =
    if (current?.adoption != null && current.id == fresh.id) fresh.copy(adoption = current.adoption) else fresh
