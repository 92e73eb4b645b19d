// Stand-in for Zendesk Support's Support singleton (zendesk.support, not served): bound to the
// configured Zendesk instance, which the help centre stand-in reads its address from.
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private Zendesk zendesk;

    public void init(Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    /** The Zendesk instance given to {@link #init}, or null before it. */
    public Zendesk getZendesk() {
        return zendesk;
    }
}
