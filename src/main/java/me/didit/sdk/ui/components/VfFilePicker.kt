package me.didit.sdk.ui.components

/** Actions for choosing a file or taking a photo. */
class VfFilePicker(
    val chooseFile: () -> Unit,
    val takePhoto: () -> Unit,
)
