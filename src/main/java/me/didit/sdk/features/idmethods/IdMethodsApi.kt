package me.didit.sdk.features.idmethods

private const val IN_APP_INTERACTION = "in_app"
