package me.didit.sdk.features.document.review

import androidx.compose.runtime.Composable
import me.didit.sdk.ui.components.StepProgressHeader

// Default header content for the data review screen.
internal val defaultDataReviewHeader: @Composable () -> Unit = { StepProgressHeader() }
