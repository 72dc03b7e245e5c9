/*
 * Coarse file categories that VfFile.kind derives from the MIME type.
 */
package me.didit.sdk.ui.components

enum class VfFileKind { PDF, IMAGE, OTHER }
