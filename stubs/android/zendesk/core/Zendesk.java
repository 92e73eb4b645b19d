// Stand-in for Zendesk Core's Zendesk singleton (zendesk.core, not served): keeps the help-centre
// address, app and client ids and the user's identity that the app configures. There is no Zendesk
// service behind it; the help centre stand-in (zendesk.support.guide.HelpCenterActivity) opens the
// configured address.
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;
    private Identity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    /** The help centre's address given to {@link #init}, or null before it. */
    public String getZendeskUrl() {
        return zendeskUrl;
    }
}
