// Stand-in for Zendesk Guide's article screen (zendesk.support.guide, not served): here only its
// configuration builder, which the help centre stand-in receives and honours.
package zendesk.support.guide;

import android.os.Bundle;

import zendesk.configurations.Configuration;

public final class ViewArticleActivity {
    static final String EXTRA_ARTICLE_CONTACT_US = "zendesk.article.contactUsButtonVisible";

    private ViewArticleActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private boolean contactUsButtonVisible = true;

        private Builder() {
        }

        public Builder withContactUsButtonVisible(boolean visible) {
            contactUsButtonVisible = visible;
            return this;
        }

        public Configuration config() {
            boolean visible = contactUsButtonVisible;
            return () -> {
                Bundle extras = new Bundle();
                extras.putBoolean(EXTRA_ARTICLE_CONTACT_US, visible);
                return extras;
            };
        }
    }
}
