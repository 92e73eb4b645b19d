/*
 * Declares show and hide operations for the on-screen keyboard, plus showSoftwareKeyboard and
 * hideSoftwareKeyboard variants.
 */
package androidx.compose.ui.platform;

import androidx.compose.runtime.Stable;
import androidx.compose.ui.ExperimentalComposeUiApi;

@Stable
@ExperimentalComposeUiApi
public interface SoftwareKeyboardController {
    void hide();

    /**
     * Static helpers that take a controller and simply call its hide or show method.
     */
    public final class DefaultImpls {
        public static void hideSoftwareKeyboard(final SoftwareKeyboardController softwareKeyboardController) {
            softwareKeyboardController.hide();
        }

        public static void showSoftwareKeyboard(final SoftwareKeyboardController softwareKeyboardController) {
            softwareKeyboardController.show();
        }
    }

    void show();

    void showSoftwareKeyboard();

    void hideSoftwareKeyboard();
}
