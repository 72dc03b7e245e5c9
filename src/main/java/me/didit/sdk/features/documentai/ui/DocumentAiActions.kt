/*
 * Groups the callbacks for each document AI user action. Each defaults to a no-op, so callers pass
 * only those they handle.
 */
package me.didit.sdk.features.documentai.ui

public class DocumentAiActions(
    public val open: () -> Unit = {},
    public val back: () -> Unit = {},
    public val takePhoto: () -> Unit = {},
    public val chooseFile: () -> Unit = {},
    public val send: () -> Unit = {},
    public val resend: () -> Unit = {},
    public val chooseAnother: () -> Unit = {},
    public val continueOn: () -> Unit = {},
)
