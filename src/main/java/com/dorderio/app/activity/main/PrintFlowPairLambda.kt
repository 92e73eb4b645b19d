/*
 * Pairs two integers in argument order, so (3, 5) gives 3 to 5.
 */
package com.dorderio.app.activity.main

object PrintFlowPairLambda : (Int, Int) -> Pair<Int, Int> {
    override fun invoke(a: Int, b: Int) = a to b
}
