/*
 * Builds the app's views in code: a shared color palette, dp conversion, text views, linear
 * layouts, spacers, rounded backgrounds and buttons. page() combines these into a scrolling screen
 * with a back bar and a width-capped content column. It installs that screen through the host and
 * returns the column for callers to fill. Every size argument is in dp and is converted with dp()
 * against the context's display density.
 */
package club.lanlerex.family;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class PilotUi {
    static final int WHITE = 0xFFFFFDF8;
    static final int PAPER = 0xFFFAF7EF;
    static final int GREEN = 0xFF235843;
    static final int SAGE = 0xFFE9EFE5;
    static final int DEEP = 0xFF174332;
    static final int STAGE = 0xFF102822;
    static final int STAGE_CONTROL = 0xFF27483C;
    static final int END_CALL = 0xFFA6323D;
    static final int INK = 0xFF1D362D;
    static final int LINE = 0xFFDEDDD2;
    static final int MUTED = 0xFF526459;

    private final Context context;

    PilotUi(Context context) {
        this.context = context;
    }

    /**
     * Rounds to the nearest pixel, e.g. 48 dp at density 2.75 gives 132 px.
     */
    int dp(float dips) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    TextView text(String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        // Adds 2 dp of extra spacing between lines, keeping the font's normal multiplier.
        view.setLineSpacing(dp(2), 1.0f);
        return view;
    }

    LinearLayout column() {
        return layout(LinearLayout.VERTICAL);
    }

    LinearLayout row() {
        return layout(LinearLayout.HORIZONTAL);
    }

    private LinearLayout layout(int orientation) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(orientation);
        return layout;
    }

    /**
     * Adds a spacer along the parent's main axis: a vertical parent gets a 1 px wide, dpHeight
     * tall view, and a horizontal parent gets a dpHeight wide, 1 px tall one.
     */
    void gap(LinearLayout parent, int dpHeight) {
        parent.addView(new View(context), parent.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(1, dp(dpHeight))
                : new LinearLayout.LayoutParams(dp(dpHeight), 1));
    }

    GradientDrawable surface(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * A surface with a 1 dp LINE-colored outline.
     */
    GradientDrawable card(int color, float radius) {
        GradientDrawable drawable = surface(color, radius);
        drawable.setStroke(dp(1), LINE);
        return drawable;
    }

    /**
     * Returns the inner content column, not the scroll view; back drives both the bar button and
     * whatever host.install does with it.
     */
    LinearLayout page(FamilyActivity host, String title, Runnable back, Button action) {
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(PAPER);

        LinearLayout outer = column();
        outer.setGravity(Gravity.CENTER_HORIZONTAL);
        scroll.addView(outer);

        // Caps measured width at 540 dp and forces it EXACTLY, e.g. 400 dp available stays 400 dp
        // while 800 dp becomes 540 dp, centered by the outer column's gravity.
        LinearLayout content = new LinearLayout(host) {
            @Override
            protected void onMeasure(int width, int height) {
                int limit = dp(540);
                int measuredWidth = Math.min(MeasureSpec.getSize(width), limit);
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        measuredWidth, MeasureSpec.EXACTLY), height);
            }
        };
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(20), dp(22), dp(30));
        outer.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout bar = row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setMinimumHeight(dp(52));
        Button backButton = button("返回", false);
        backButton.setOnClickListener(view -> back.run());
        backButton.setTextSize(14);
        bar.addView(backButton);
        gap(bar, 12);
        TextView heading = text(title, 19, INK, true);
        // The accessibility heading flag exists only from API 28, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            heading.setAccessibilityHeading(true);
        }
        // The heading's weight of 1 takes the space between the back button and any optional
        // action.
        bar.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (action != null) {
            bar.addView(action);
        }
        content.addView(bar);

        host.install(scroll, back);
        return content;
    }

    Button button(String label, boolean primary) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setTextColor(primary ? Color.WHITE : GREEN);
        button.setMinHeight(dp(48));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(9), dp(14), dp(9));
        // Removing the state list animator drops the default press elevation, so only the ripple
        // shows feedback.
        button.setStateListAnimator(null);
        button.setBackground(buttonBackground(primary));
        return button;
    }

    /**
     * Primary buttons are filled green with a light ripple; secondary ones are white outlined
     * cards with a faint green ripple.
     */
    RippleDrawable buttonBackground(boolean primary) {
        GradientDrawable shape = primary
                ? surface(GREEN, 12)
                : card(WHITE, 12);
        int ripple = primary ? 0x20FFFFFF : 0x14307554;
        return new RippleDrawable(ColorStateList.valueOf(ripple), shape, null);
    }

    /**
     * The white rounded mask clips the ripple to the 48 dp shape, and a lighter ripple is used
     * when the icon tint is WHITE.
     */
    ImageButton iconButton(int drawable, String label, int color, int background,
                           Runnable action) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(drawable);
        button.setImageTintList(ColorStateList.valueOf(color));
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(label);
        button.setPadding(0, 0, 0, 0);
        boolean light = color == WHITE;
        int rippleColor = light ? 0x30FFFFFF : 0x1A235843;
        GradientDrawable newBackground = surface(background, 48);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor),
                newBackground, surface(Color.WHITE, 48)));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Restyles an existing button for the call stage: END_CALL red when it ends a call, otherwise
     * STAGE_CONTROL.
     */
    void styleCallButton(Button button, boolean end) {
        button.setTextColor(WHITE);
        int idle = end ? END_CALL : STAGE_CONTROL;
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30FFFFFF),
                surface(idle, 24), null));
    }
}
