package me.didit.sdk.models.kyb

/** A registry contact entry, kept as the JSON object the server sent. */
typealias KybContact = Map<String, Any?>

/** A registry address entry, kept as the JSON object the server sent. */
typealias KybAddress = Map<String, Any?>
