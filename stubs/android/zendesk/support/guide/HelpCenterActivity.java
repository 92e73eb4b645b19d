// Stand-in for Zendesk Guide's help centre screen (zendesk.support.guide, not served). There is no
// Zendesk SDK here: the screen opens the help centre's web pages at the address the app gave
// zendesk.core.Zendesk.init (through zendesk.support.Support.init), with the builder's options as
// extras.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zendesk.configurations.Configuration;
import zendesk.core.Zendesk;
import zendesk.support.Support;

public class HelpCenterActivity extends Activity {
    static final String EXTRA_CONTACT_US = "zendesk.helpCenter.contactUsButtonVisible";
    static final String EXTRA_CONVERSATIONS_MENU = "zendesk.helpCenter.showConversationsMenuButton";

    public static Builder builder() {
        return new Builder();
    }

    /** The help centre's home page under the configured Zendesk address. */
    static String helpCenterUrl(String zendeskUrl) {
        String base = zendeskUrl.endsWith("/") ? zendeskUrl : zendeskUrl + "/";
        return base + "hc";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Zendesk zendesk = Support.INSTANCE.getZendesk();
        String zendeskUrl = zendesk != null ? zendesk.getZendeskUrl() : null;
        if (zendeskUrl == null) {
            // Support or Zendesk was never initialised: nothing to show.
            finish();
            return;
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(helpCenterUrl(zendeskUrl));
    }

    public static final class Builder {
        private boolean contactUsButtonVisible = true;
        private boolean showConversationsMenuButton = true;

        private Builder() {
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Builder withShowConversationsMenuButton(boolean show) {
            showConversationsMenuButton = show;
            return this;
        }

        /** The intent that opens the help centre with these options and the given configurations. */
        private Intent intent(Context context, Configuration... configurations) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(EXTRA_CONTACT_US, contactUsButtonVisible);
            intent.putExtra(EXTRA_CONVERSATIONS_MENU, showConversationsMenuButton);
            for (Configuration configuration : configurations)
                intent.putExtras(configuration.toBundle());
            return intent;
        }

        public void show(Context context, Configuration... configurations) {
            context.startActivity(intent(context, configurations));
        }
    }
}
