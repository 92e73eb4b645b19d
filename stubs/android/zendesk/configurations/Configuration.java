// Stand-in for Zendesk's UI configuration type (zendesk.configurations, not served): settings that a
// help-centre screen hands on to the screens it opens.
package zendesk.configurations;

import android.os.Bundle;

public interface Configuration {
    /** The settings as intent extras. */
    Bundle toBundle();
}
