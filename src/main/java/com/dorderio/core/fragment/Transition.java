/*
 * Maps named transitions onto a FragmentTransaction: OPEN and FADE use the standard transit
 * constants, while the four slide directions set custom animators for enter, exit, pop enter and
 * pop exit.
 */
package com.dorderio.core.fragment;

import androidx.fragment.app.FragmentTransaction;

import com.dorderio.flyers.R;
import resources.ResourcesKt;

public enum Transition {
    OPEN(0, 0, 0, 0),
    FADE(0, 0, 0, 0),
    RIGHT(R.animator.slide_in_right, R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right),
    LEFT(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_in_right, R.animator.slide_out_left),
    TOP(R.animator.slide_in_top, R.animator.slide_out_bottom, R.animator.slide_in_bottom, R.animator.slide_out_top),
    BOTTOM(R.animator.slide_in_bottom, R.animator.slide_out_top, R.animator.slide_in_top, R.animator.slide_out_bottom);

    /**
     * Zero for OPEN and FADE, whose cases return before these fields are read.
     */
    private final int enter, exit, popEnter, popExit;

    Transition(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }

    public final FragmentTransaction apply(final FragmentTransaction ft) {
        switch (this) {
            case OPEN:
                return ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            case FADE:
                return ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        }

        // In right-to-left layouts LEFT and RIGHT swap their push and pop pairs; for example RIGHT
        // then sets slide_in_left, slide_out_right, slide_in_right, slide_out_left, the same as
        // LEFT. TOP and BOTTOM never swap.
        return (this == LEFT || this == RIGHT) && ResourcesKt.isRtl()
                ? ft.setCustomAnimations(popEnter, popExit, enter, exit)
                : ft.setCustomAnimations(enter, exit, popEnter, popExit);
    }

}
