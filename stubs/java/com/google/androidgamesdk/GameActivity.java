/*
 * Stand-in for androidx.games:games-activity's GameActivity, for Robolectric only: the served class
 * casts the class loader to dalvik's BaseDexClassLoader and needs its native half, so it cannot run
 * there. It keeps the served signatures of the members MainActivity uses and does their non-native
 * part. It comes ahead of the served jar on the test class path; src/main compiles against the served jar.
 */
package com.google.androidgamesdk;

import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class GameActivity extends AppCompatActivity implements OnApplyWindowInsetsListener {
    protected int contentViewId;
    protected InputEnabledSurfaceView mSurfaceView;
    private boolean softwareKeyboardVisible;

    protected InputEnabledSurfaceView createSurfaceView() {
        return new InputEnabledSurfaceView(this);
    }

    protected void onSetUpWindow() {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onSetUpWindow();
        super.onCreate(savedInstanceState);
        // The content view: a frame with a generated id that holds the surface view.
        FrameLayout content = new FrameLayout(this);
        contentViewId = View.generateViewId();
        content.setId(contentViewId);
        mSurfaceView = createSurfaceView();
        content.addView(mSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(content);
        ViewCompat.setOnApplyWindowInsetsListener(mSurfaceView, this);
    }

    /** Tells [onSoftwareKeyboardVisibilityChanged] when the keyboard's visibility changes. */
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        boolean visible = insets.isVisible(WindowInsetsCompat.Type.ime());
        if (visible != softwareKeyboardVisible) {
            softwareKeyboardVisible = visible;
            onSoftwareKeyboardVisibilityChanged(visible);
        }
        return insets;
    }

    public void onSoftwareKeyboardVisibilityChanged(boolean visible) {}

    public class InputEnabledSurfaceView extends SurfaceView {
        public InputEnabledSurfaceView(GameActivity context) {
            super(context);
        }
    }
}
