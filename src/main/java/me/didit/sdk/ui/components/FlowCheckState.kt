/*
 * Three states a flow check can show: done, running or waiting.
 */
package me.didit.sdk.ui.components

enum class FlowCheckState { DONE, RUNNING, WAITING }
