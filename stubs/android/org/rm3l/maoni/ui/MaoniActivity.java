// Stand-in for Maoni's feedback screen (org.rm3l:maoni; the served release needs the pre-AndroidX
// support library). It builds the form from the intent the app sends (title, message, comment field,
// the app's extra layout, the screenshot with its checkbox, a send button), hands it to the
// callbacks in f7.a.c, and on send asks them to validate and then to take the feedback (h7.a).
// The form's views get the ids the app looks up (maoni_content, maoni_fab, maoni_screenshot,
// maoni_include_screenshot), found by name among the app's resources.
package org.rm3l.maoni.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import f7.a.c;

public class MaoniActivity extends AppCompatActivity {
    private View form;
    private EditText content;
    private CheckBox includeScreenshot;
    private File screenshotFile;

    /**
     * A name the app's resources lack gets a freshly generated id, so looking the view up by that
     * name finds nothing; Maoni's own screen takes these ids from the library's resources.
     */
    private int idNamed(String name) {
        int id = getResources().getIdentifier(name, "id", getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("THEME", 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);

        CharSequence windowTitle = getIntent().getCharSequenceExtra("WINDOW_TITLE");
        if (windowTitle != null)
            setTitle(windowTitle);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        layout.setPadding(padding, padding, padding, padding);

        CharSequence message = getIntent().getCharSequenceExtra("MESSAGE");
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(this);
            messageView.setText(message);
            layout.addView(messageView);
        }

        content = new EditText(this);
        content.setId(idNamed("maoni_content"));
        content.setMinLines(3);
        content.setHint(getIntent().getCharSequenceExtra("CONTENT_HINT"));
        layout.addView(content);

        int extraLayout = getIntent().getIntExtra("EXTRA_LAYOUT", 0);
        if (extraLayout != 0)
            getLayoutInflater().inflate(extraLayout, layout, true);

        String screenshotPath = getIntent().getStringExtra("SCREENSHOT_FILE");
        if (getIntent().getBooleanExtra("SCREEN_CAPTURING_FEATURE_ENABLED", false) && screenshotPath != null) {
            screenshotFile = new File(screenshotPath);
            includeScreenshot = new CheckBox(this);
            includeScreenshot.setId(idNamed("maoni_include_screenshot"));
            includeScreenshot.setText(getIntent().getCharSequenceExtra("INCLUDE_SCREENSHOT_TEXT"));
            includeScreenshot.setChecked(true);
            layout.addView(includeScreenshot);

            ImageView screenshot = new ImageView(this);
            screenshot.setId(idNamed("maoni_screenshot"));
            screenshot.setAdjustViewBounds(true);
            screenshot.setContentDescription(getIntent().getCharSequenceExtra("SCREENSHOT_HINT"));
            Bitmap bitmap = screenshotFile.exists() ? BitmapFactory.decodeFile(screenshotPath) : null;
            if (bitmap != null)
                screenshot.setImageBitmap(bitmap);
            layout.addView(screenshot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(200)));
        }

        // The send control is a plain ImageButton, where Maoni uses a floating action button, so
        // code that casts the view under maoni_fab to that type fails here.
        ImageButton send = new ImageButton(this);
        send.setId(idNamed("maoni_fab"));
        send.setImageResource(android.R.drawable.ic_menu_send);
        send.setOnClickListener(v -> send());
        layout.addView(send, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
        form = layout;

        if (getIntent().getBooleanExtra("SHOW_KEYBOARD_ON_START", false))
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        g7.a uiListener = c.a(this).c;
        if (uiListener != null)
            uiListener.onCreate(form, savedInstanceState);
    }

    /** Validates the form, then hands the feedback over; closes when it is taken. */
    private void send() {
        c callbacks = c.a(this);
        if (callbacks.b != null && !callbacks.b.validateForm(form))
            return;
        if (TextUtils.isEmpty(content.getText())) {
            content.setError(getIntent().getCharSequenceExtra("CONTENT_ERROR_TEXT"));
            return;
        }
        h7.a.App app = h7.a.a(
                getIntent().getStringExtra("CALLER_ACTIVITY"),
                getIntent().getBooleanExtra("APPLICATION_INFO_BUILD_CONFIG_DEBUG", false),
                getIntent().getStringExtra("APPLICATION_INFO_PACKAGE_NAME"),
                getIntent().getIntExtra("APPLICATION_INFO_VERSION_CODE", 0),
                getIntent().getStringExtra("APPLICATION_INFO_BUILD_CONFIG_FLAVOR"),
                getIntent().getStringExtra("APPLICATION_INFO_BUILD_CONFIG_BUILD_TYPE"),
                getIntent().getStringExtra("APPLICATION_INFO_VERSION_NAME"));
        h7.a feedback = new h7.a(String.valueOf(System.currentTimeMillis()), this, app, content.getText(),
                includeScreenshot != null && includeScreenshot.isChecked(), null, screenshotFile,
                false, null, null, null);
        if (callbacks.a == null || callbacks.a.onSendButtonClicked(feedback))
            finish();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            c callbacks = c.a(this);
            if (callbacks.a != null)
                callbacks.a.onDismiss();
            callbacks.a = null;
            callbacks.b = null;
            callbacks.c = null;
        }
        super.onDestroy();
    }
}
