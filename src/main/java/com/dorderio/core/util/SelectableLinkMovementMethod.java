package com.dorderio.core.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class SelectableLinkMovementMethod extends ArrowKeyMovementMethod {
    public static final SelectableLinkMovementMethod INSTANCE = new SelectableLinkMovementMethod();

    /** {@link #applyTo} of the shared {@link #INSTANCE} */
    public static void attach(TextView tv, boolean linkify, Function1<? super String, Unit> onLinkClick) {
        INSTANCE.applyTo(tv, linkify, onLinkClick);
    }

    /** Same as {@link #attach} */
    public static void setOn(TextView tv, boolean linkify, Function1<? super String, Unit> onLinkClick) {
        attach(tv, linkify, onLinkClick);
    }

    /** {@link #attach} for the callers that also name the screen that shows the text view */
    public static void bindLinkClick(android.content.Context context, TextView tv, boolean linkify, Function1<? super String, Unit> onLinkClick) {
        attach(tv, linkify, onLinkClick);
    }

    /**
     * Replaces the URL spans of the text with spans that pass their URL to onLinkClick, and uses this movement method
     * only if there are any such spans.
     *
     * @param linkify Whether to add web URL links to the TextView first.
     */
    public void applyTo(TextView tv, boolean linkify, Function1<? super String, Unit> onLinkClick) {
        if (tv.getText() != null) {
            // Text that is not a SpannableString is copied, and the copy is set back onto the view
            // below.
            final SpannableString spans = tv.getText() instanceof SpannableString ? (SpannableString) tv.getText() :
                new SpannableString(tv.getText());

            if (linkify)
                Linkify.addLinks(spans, Linkify.WEB_URLS);

            final URLSpan[] currentSpans = spans.getSpans(0, spans.length(), URLSpan.class);

            for (URLSpan it : currentSpans) {
                final int start = spans.getSpanStart(it);
                final int end = spans.getSpanEnd(it);

                // A position of -1 means the span is not attached to this text, so it is left
                // untouched.
                if (start > -1 && end > -1) {
                    spans.removeSpan(it);
                    // The replacement keeps the URL and range but routes clicks to onLinkClick.
                    spans.setSpan(new URLSpan(it.getURL()) {
                        @Override
                        public void onClick(View widget) {
                            onLinkClick.invoke(getURL());
                        }
                    }, start, end, 0);
                }
            }

            if (!(tv.getText() instanceof SpannableString))
                tv.setText(spans);

            // With no links, the plain arrow-key method keeps text selection without link
            // handling.
            tv.setMovementMethod(currentSpans.length == 0 ?
                ArrowKeyMovementMethod.getInstance() : this
            );
        }
    }

    /**
     * Clicks the first clickable span under the touch point when the touch is released.
     */
    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_UP)
        {
            // Converts the touch point to layout coordinates by removing padding and adding
            // scroll.
            final int x = ((int) event.getX()) - widget.getTotalPaddingLeft() + widget.getScrollX();
            final int y = ((int) event.getY()) - widget.getTotalPaddingTop() + widget.getScrollY();
            final Layout layout = widget.getLayout();
            final int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

            // A zero-length range returns spans covering that offset. Only the first span is
            // clicked.
            final ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            if (links.length != 0)
                links[0].onClick(widget);
        }
        // Always defers to super, even after a click, so selection handling continues and super's
        // result is returned.
        return super.onTouchEvent(widget, buffer, event);
    }
}
