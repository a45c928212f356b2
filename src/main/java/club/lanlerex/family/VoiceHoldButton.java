/*
 * Records voice through this button, either by press-and-hold touch or by toggling with a click,
 * keyboard or accessibility action. Recording starts only when the start supplier returns true,
 * and it ends through end(cancel), which resets the button's state and then passes the cancel flag
 * to the finish consumer. During a touch hold, dragging up far enough arms cancel-on-release. A
 * second finger, a cancelled gesture, lost window focus or the dismiss action all end the
 * recording as cancelled. showState() redraws the label and colours from the flags after each
 * change.
 */
package club.lanlerex.family;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class VoiceHoldButton extends Button {
    private final PilotUi ui;
    private final BooleanSupplier start;
    private final Consumer<Boolean> finish;
    /**
     * holding lasts from a successful begin until reset; touchHold marks a touch-started hold
     * rather than a toggle; cancelOnRelease changes only while tracking a touch hold.
     */
    private boolean holding, touchHold, cancelOnRelease;
    private float startY;

    VoiceHoldButton(Context context, PilotUi ui, BooleanSupplier start,
                    Consumer<Boolean> finish) {
        super(context);
        this.ui = ui;
        this.start = start;
        this.finish = finish;
        setAllCaps(false);
        setTextSize(16);
        setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        setGravity(Gravity.CENTER);
        setPadding(ui.dp(8), 0, ui.dp(8), 0);
        setStateListAnimator(null);
        setFocusable(true);
        showState();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed while the button is disabled.
        if (!isEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press during a toggle-started recording is consumed without starting again.
                if (!holding) {
                    startY = event.getRawY();
                    begin(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only touch holds track movement, so dragging never cancels a click-started
                // recording.
                if (holding && touchHold) track(event.getRawY());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (holding) end(true);
                return true;
            case MotionEvent.ACTION_UP:
                // Release sends through performClick, which sees holding and calls end(false),
                // unless the drag armed cancellation.
                if (holding && touchHold) {
                    track(event.getRawY());
                    if (cancelOnRelease) end(true);
                    else performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (holding) end(true);
                return true;
            default:
                return true;
        }
    }

    // Keyboard and accessibility activation toggles recording; pointer action is handled above.
    @SuppressLint("ClickableViewAccessibility")
    @Override public boolean performClick() {
        // super runs before the enabled check, so click listeners still fire on a disabled button.
        super.performClick();
        if (!isEnabled()) return false;
        if (holding) end(false); else begin(false);
        return true;
    }

    private void begin(boolean touchHold) {
        // When start refuses, no flag changes and the button stays idle.
        if (!start.getAsBoolean()) return;
        holding = true;
        this.touchHold = touchHold;
        // Keeps ancestors from intercepting the drag while held; reset releases this.
        if (touchHold && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        showState();
    }

    private void track(float y) {
        // Screen Y grows downward, so moving up makes startY - y positive; if ui.dp(44) returned
        // 66, pressing at 800 and moving to 740 gives 60 (not armed), while 730 gives 70 (armed).
        boolean next = startY - y >= ui.dp(44);
        if (next != cancelOnRelease) {
            cancelOnRelease = next;
            showState();
        }
    }

    private void end(boolean cancel) {
        // reset runs first, so the finish consumer sees an idle button.
        reset();
        finish.accept(cancel);
    }

    void reset() {
        // Does nothing when not holding, and never calls finish.
        if (!holding) return;
        if (touchHold && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        holding = touchHold = cancelOnRelease = false;
        showState();
    }

    private void showState() {
        // Label priority: armed cancel, then touch release-to-send, then toggle end-and-send,
        // otherwise the idle prompt.
        setText(holding ? (cancelOnRelease ? "松开取消" : touchHold ? "松开发送" : "结束并发送")
                : "按住说话");
        setTextColor(holding ? Color.WHITE : PilotUi.INK);
        // The background follows the same priority, with the armed-cancel colour overriding the
        // holding colour.
        setBackground(ui.surface(cancelOnRelease ? 0xFF9C493E
                : holding ? PilotUi.GREEN : PilotUi.WHITE, 14));
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (!focused && holding) end(true);
    }

    @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // The click action's label reflects the toggle direction; the dismiss action is offered
        // only while holding.
        info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.ACTION_CLICK, holding ? "结束并发送" : "开始录音"));
        if (holding) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId(), "取消录音"));
    }

    @Override public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Dismiss cancels only while holding; other actions, including click via performClick, use
        // default handling.
        if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.getId() && holding) {
            end(true);
            return true;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
