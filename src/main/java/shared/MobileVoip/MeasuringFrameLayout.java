/*
 * Detects whether the on-screen keyboard is open by comparing the display height with the bottom
 * of the window's visible frame, and reports the result to a single Listener. Every measure pass
 * reports the current state through setKeyboardShown. A back-key press, caught before the input
 * method handles it, reports the state at that moment through setBackButtonKeyboardShown. The
 * view's context must be an Activity, and both reports are dropped while no listener is set.
 */
package shared.MobileVoip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public class MeasuringFrameLayout extends FrameLayout {
    private Listener listener;

    public MeasuringFrameLayout(Context context) {
        super(context);
    }

    public MeasuringFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuringFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reported on every measure pass, even when the state has not changed, so the listener
        // gets repeated calls with the same value.
        final boolean showing = isKeyboardShown();
        this.setKeyboardShown(showing);
    };

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        Debug.Trace(this, "dispatchKeyEventPreIme - keyCode=%d eventtime=%d",
                event.getKeyCode(), event.getEventTime());
        // Pre-IME dispatch sees back before the input method acts on it. Only ACTION_DOWN is
        // handled, so each press gives exactly one report rather than one for down and one for up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // report the keyboard state at the moment back is pressed
            this.setBackButtonKeyboardShown(isKeyboardShown());
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Example: a screen height of 1280 and a visible frame bottom of 800 give a difference of 480,
     * so the keyboard counts as shown. A frame bottom of 0 or less always reads as hidden,
     * whatever the difference.
     */
    boolean isKeyboardShown() {
        // The cast throws if the view was created with a context that is not an Activity.
        Activity activity = (Activity) getContext();
        int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // the keyboard is taken as shown when it hides more than 128 pixels of the screen
        final int heightDiff = screenHeight - (rect.bottom);
        return heightDiff > 128 && rect.bottom > 0;
    }

    public void setKeyboardShown(boolean bShow) {
        if (listener != null) {
            listener.onSoftKeyboardShown(bShow);
            Debug.Trace(this, "setKeyboardShown - SoftKeyboardShown{%s}", bShow ? "true" : "false");
        }
    }

    public void setBackButtonKeyboardShown(boolean bShow) {
        if (listener != null) {
            listener.onBackButtonSoftKeyboardShown(bShow);
            Debug.Trace(this, "setBackButtonKeyboardShown - BackButtonSoftKeyboardShown{%s}",
                    bShow ? "true" : "false");
        }
    }

    public interface Listener {
        public void onBackButtonSoftKeyboardShown(boolean bShow);

        public void onSoftKeyboardShown(boolean bShow);
    }
}
