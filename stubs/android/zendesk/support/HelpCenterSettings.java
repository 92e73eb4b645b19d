// Stand-in for Zendesk Guide's HelpCenterSettings (zendesk.support, not served): whether the help
// centre is enabled and its locale.
package zendesk.support;

public class HelpCenterSettings {
    private final boolean enabled;
    private final String locale;

    public HelpCenterSettings(boolean enabled, String locale) {
        this.enabled = enabled;
        this.locale = locale;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLocale() {
        return locale;
    }
}
