// Stand-in for the balloon popup library's hide task under the shrunk app's name k2.f_2
// (it.beppi:balloonpopuplibrary is not served): hides the popup it was made for.
package k2;

import it.beppi.balloonpopuplibrary.BalloonPopup;

public final class f_2 implements Runnable {
    private final BalloonPopup popup;

    public f_2(BalloonPopup popup) {
        this.popup = popup;
    }

    @Override
    public void run() {
        popup.a();
    }
}
