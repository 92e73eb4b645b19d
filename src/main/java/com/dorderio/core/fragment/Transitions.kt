package com.dorderio.core.fragment

import androidx.fragment.app.FragmentTransaction

/** Applies the transition's animations to [transaction] ([Transition.apply]) */
fun Transition.applyTo(transaction: FragmentTransaction): FragmentTransaction = apply(transaction)
