// Stand-in for Maoni's feedback form callbacks (its Handler: Listener, Validator and UiListener in one)
// under the shrunk app's name g7.a (org.rm3l:maoni; the served release needs the pre-AndroidX support
// library). The methods carry Maoni's names.
package g7;

import android.os.Bundle;
import android.view.View;

public interface a {
    /** The user sent {@code feedback}; true closes the form. */
    boolean onSendButtonClicked(h7.a feedback);

    /** Checks the form in {@code view}; false keeps it open. */
    boolean validateForm(View view);

    /** The form in {@code view} has been created. */
    void onCreate(View view, Bundle savedInstanceState);

    /** The form has been closed, sent or not. */
    void onDismiss();
}
