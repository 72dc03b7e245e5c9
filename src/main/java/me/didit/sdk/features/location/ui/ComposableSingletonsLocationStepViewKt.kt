/*
 * Holds fixed Compose content for a location step: four tip rows, a loading spinner, a
 * load-failure header, three VPN tip rows, and a VPN warning block that lists those three rows.
 * Each piece is a lambda stored once in an object, so every reference reuses the same instance.
 * Text comes from string resources at composition time, so it follows the current locale.
 */
package me.didit.sdk.features.location.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.components.VfRow

internal object `ComposableSingletons$LocationStepViewKt` {
  /**
   * Lambdas 1 to 4, 7, 8 and 9 take no receiver, so they fit any plain composable slot. Lambdas 5,
   * 6 and 10 need a ColumnScope receiver and must be placed inside a column.
   */
  internal val lambda_1: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_tip_precise)
    val subtitle = stringResource(R.string.didit_location_tip_precise_sub)
    VfRow(
      title, subtitle, icon = R.drawable.didit_ic_vf_target
    )
  }

  internal val lambda_2: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_tip_wifi)
    val subtitle = stringResource(R.string.didit_location_tip_wifi_sub)
    VfRow(
      title, subtitle, icon = R.drawable.didit_ic_flow_radio
    )
  }

  /**
   * This row has a title and icon but no subtitle. The data tip in lambda_9 follows the same
   * pattern.
   */
  internal val lambda_3: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_tip_window)
    VfRow(
      title, icon = R.drawable.didit_ic_vf_sun
    )
  }

  internal val lambda_4: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_tip_vpn)
    val subtitle = stringResource(R.string.didit_location_tip_vpn_sub)
    VfRow(
      title, subtitle, icon = R.drawable.didit_ic_vf_shield
    )
  }

  /**
   * Passes two fixed sizes to FlowSpinner.
   */
  internal val lambda_5: @Composable ColumnScope.() -> Unit = {
    FlowSpinner(56.dp, 3.dp)
  }

  /**
   * The failure state stacks a neutral mark with a rotate icon above a title and description.
   */
  internal val lambda_6: @Composable ColumnScope.() -> Unit = {
    VfMark(
      R.drawable.didit_ic_flow_rotate_cw, FlowMarkTone.NEUTRAL
    )
    val title = stringResource(R.string.didit_vf_load_failed_title)
    val subtitle = stringResource(R.string.didit_vf_load_failed_desc)
    VfHead(
      title, subtitle
    )
  }

  internal val lambda_7: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_vpn_tip_app)
    val subtitle = stringResource(R.string.didit_location_vpn_tip_app_sub)
    VfRow(
      title, subtitle, icon = R.drawable.didit_ic_vf_shield
    )
  }

  internal val lambda_8: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_vpn_tip_proxy)
    val subtitle = stringResource(R.string.didit_location_vpn_tip_proxy_sub)
    VfRow(
      title, subtitle, icon = R.drawable.didit_ic_flow_globe
    )
  }

  internal val lambda_9: @Composable () -> Unit = {
    val title = stringResource(R.string.didit_location_vpn_tip_data)
    VfRow(
      title, icon = R.drawable.didit_ic_flow_radio
    )
  }

  /**
   * The VPN block shows a shield mark in REVIEW tone with two explicit sizes, then a header, then
   * a list of tips.
   */
  internal val lambda_10: @Composable ColumnScope.() -> Unit = {
    VfMark(
      R.drawable.didit_ic_vf_shield, FlowMarkTone.REVIEW, 56.dp,
      26.dp
    )
    val title = stringResource(R.string.didit_location_vpn_title)
    val subtitle = stringResource(R.string.didit_location_vpn_desc)
    VfHead(
      title, subtitle
    )
    VfList(
      Modifier, true, {
        // Rows are added in this order, so the list shows the app tip, then the proxy tip, then
        // the data tip.
        row(lambda_7)
        row(lambda_8)
        row(lambda_9)
      }
    )
  }
}
