package me.didit.sdk.features.bank

import kotlinx.coroutines.delay

/** Suspends the bank polling loop for [millis] between status checks. */
internal suspend fun awaitDelay(millis: Long) = delay(millis)
