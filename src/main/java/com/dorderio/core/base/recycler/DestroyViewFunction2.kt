/*
 * A function object that calls onDestroyView on the DestroyableView it is given.
 */
package com.dorderio.core.base.recycler

private object DestroyViewFunction2 : (DestroyableView<*>) -> Unit {
    override fun invoke(p1: DestroyableView<*>) = p1.onDestroyView()
}
