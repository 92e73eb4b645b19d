// Stand-in for Maoni's feedback form callbacks under the shrunk app's name g7.a (org.rm3l:maoni; the
// served release needs the pre-AndroidX support library).
package g7;

import android.os.Bundle;
import android.view.View;

public interface a {
    /** The user sent {@code feedback}; true closes the form. */
    boolean a(h7.a feedback);

    /** Checks the form in {@code view}; false keeps it open. */
    boolean b(View view);

    /** The form in {@code view} has been created. */
    void c(View view, Bundle savedInstanceState);

    /** The form has been closed, sent or not. */
    void onDismiss();
}
