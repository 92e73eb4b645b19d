package t

/** A screen of a step-by-step flow that decides itself when the flow moves on to the next step */
interface StepNavigator {
    /** Arranges for [onNext] to run once this step is done with */
    fun setOnNext(onNext: () -> Unit)
}

/** A page of a step-by-step setup flow, which saves what the user entered before the next step */
interface PagerPage : StepNavigator {
    /** Saves the page's input (after any request still running), then runs [andDo] */
    fun commit(andDo: () -> Unit)

    /** Empties the page's input views */
    fun clearViews()

    /** Moving on commits the page first */
    override fun setOnNext(onNext: () -> Unit) = commit(onNext)
}
