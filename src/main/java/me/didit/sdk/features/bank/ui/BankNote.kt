package me.didit.sdk.features.bank.ui

import androidx.annotation.DrawableRes

import me.didit.sdk.R

/** Informational text shown with an icon. */
class BankNote(val text: String, @DrawableRes val icon: Int = R.drawable.didit_ic_bank_info)
