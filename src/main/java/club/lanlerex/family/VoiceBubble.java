/*
 * Builds a voice-message bubble with a round play or pause icon, a 21-bar waveform derived from
 * the message's WAV bytes, and a duration label. The bubble carries one combined accessibility
 * description, and its children are hidden from accessibility. The icon state is fixed at
 * construction, so only playback progress can change afterwards. progress() sets that fraction and
 * recolours the bars up to it.
 */
package club.lanlerex.family;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class VoiceBubble extends LinearLayout {
    private final Wave wave;

    VoiceBubble(Context context, PilotUi ui, byte[] wav, int seconds,
                boolean mine, boolean playing) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(ui.dp(10), ui.dp(8), ui.dp(13), ui.dp(8));
        setMinimumHeight(ui.dp(52));
        // Own messages get a dark fill with white content, and others get a light fill with a thin
        // border.
        int foreground = mine ? Color.WHITE : PilotUi.GREEN;
        GradientDrawable fill = ui.surface(mine ? PilotUi.GREEN : PilotUi.WHITE, 17);
        if (!mine) fill.setStroke(ui.dp(1), PilotUi.LINE);
        // With a null mask, the ripple is clipped to the fill layer.
        setBackground(new RippleDrawable(ColorStateList.valueOf(mine ? 0x26FFFFFF : 0x182E7356),
                fill, null));

        Play icon = new Play(context, mine, playing);
        addView(icon, new LayoutParams(ui.dp(34), ui.dp(34)));
        wave = new Wave(context, wav, foreground, mine ? 0x66FFFFFF : 0xFFADBFAF);
        LayoutParams waveParams = new LayoutParams(0, ui.dp(30), 1);
        waveParams.setMarginStart(ui.dp(11));
        waveParams.setMarginEnd(ui.dp(11));
        addView(wave, waveParams);
        // A non-positive seconds value shows an empty label and leaves seconds out of the
        // description.
        TextView duration = ui.text(seconds > 0 ? seconds + "″" : "", 14, foreground, true);
        addView(duration, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setContentDescription((playing ? "停止播放" : "播放")
                + (mine ? "我的语音" : "语音回复") + (seconds > 0 ? "，" + seconds + "秒" : ""));
        // Accessibility services announce only the bubble itself, not its children.
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        wave.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        duration.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Takes a 0..1 fraction of playback; 0.5 colours bars 0 to 10, whose centres lie at or before
     * the middle.
     */
    void progress(float value) {
        wave.progress = value;
        wave.invalidate();
    }

    private static final class Play extends View {
        private final boolean mine;
        private final boolean playing;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path triangle = new Path();

        Play(Context context, boolean mine, boolean playing) {
            super(context);
            this.mine = mine;
            this.playing = playing;
        }

        @Override protected void onDraw(Canvas canvas) {
            // Draws in a square of the shorter side, anchored at the top-left.
            float size = Math.min(getWidth(), getHeight());
            float center = size / 2;
            paint.setColor(mine ? 0x33FFFFFF : PilotUi.SAGE);
            canvas.drawCircle(center, center, center, paint);
            paint.setColor(mine ? Color.WHITE : PilotUi.GREEN);
            if (playing) {
                // Pause glyph: two rounded bars placed symmetrically around the centre, each 6.5%
                // of the size wide and 30% tall.
                float bar = size * 0.065f;
                float gap = size * 0.040f;
                float top = center - size * 0.15f;
                float bottom = center + size * 0.15f;
                float radius = bar / 2;
                canvas.drawRoundRect(center - gap - bar, top, center - gap, bottom,
                        radius, radius, paint);
                canvas.drawRoundRect(center + gap, top, center + gap + bar, bottom,
                        radius, radius, paint);
            } else {
                // The triangle points right, with its tip at 68% of the width on the centre line.
                triangle.reset();
                triangle.moveTo(size * 0.43f, size * 0.32f);
                triangle.lineTo(size * 0.68f, center);
                triangle.lineTo(size * 0.43f, size * 0.68f);
                triangle.close();
                canvas.drawPath(triangle, paint);
            }
        }
    }

    private static final class Wave extends View {
        private static final int BARS = 21;
        private final float[] heights = new float[BARS];
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int active;
        private final int inactive;
        /**
         * Bars whose centre is at or below this fraction use the active colour.
         */
        float progress;

        Wave(Context context, byte[] wav, int active, int inactive) {
            super(context);
            this.active = active;
            this.inactive = inactive;
            // Without audio, a fixed seven-step pattern repeats across the bars.
            if (wav == null) {
                float[] pattern = {0.25f, 0.45f, 0.75f, 0.55f, 0.85f, 0.42f, 0.28f};
                for (int i = 0; i < BARS; i++) heights[i] = pattern[i % pattern.length];
                return;
            }

            // Reads the bytes after a 44-byte header as 16-bit little-endian samples; a shorter
            // array gives zero samples, so every bar ends at the 0.18 floor.
            int samples = Math.max(0, (wav.length - VoiceCapture.WAV_HEADER_BYTES) / 2);
            // Starting at 1 avoids dividing by zero for silence.
            int peak = 1;
            for (int bar = 0; bar < BARS; bar++) {
                // Splits the samples into 21 near-equal ranges, so 16000 samples give ranges of
                // 761 or 762.
                int start = Math.min(samples, bar * samples / BARS);
                int end = Math.min(samples, (bar + 1) * samples / BARS);
                // Reads roughly 80 samples per bar to keep long clips cheap; a 762-sample range
                // uses step 9.
                int step = Math.max(1, (end - start) / 80);
                int max = 0;
                for (int sample = start; sample < end; sample += step) {
                    int offset = VoiceCapture.WAV_HEADER_BYTES + sample * 2;
                    // Rebuilds each signed sample from its low and high bytes; abs of a short
                    // widened to int cannot overflow.
                    max = Math.max(max, Math.abs((short) ((wav[offset] & 0xff) | (wav[offset + 1] << 8))));
                }
                peak = Math.max(peak, max);
                heights[bar] = max;
            }
            // Square-root scaling of each bar's peak into the 0.18..1 range.
            for (int i = 0; i < BARS; i++) {
                // A bar at a quarter of the peak gets 0.18 + 0.5 × 0.82 = 0.59.
                heights[i] = 0.18f + (float) Math.sqrt(heights[i] / peak) * 0.82f;
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            float slot = getWidth() / (float) BARS;
            float width = slot * 0.51f;
            float center = getHeight() / 2f;
            for (int i = 0; i < BARS; i++) {
                float x = i * slot + (slot - width) / 2;
                // The height is measured from the centre, up to 90% of half the view height, and
                // is drawn both above and below it.
                float barHeight = heights[i] * center * 0.90f;
                // Bar i becomes active once progress reaches its centre, (i + 0.5) / 21.
                paint.setColor((i + 0.5f) / BARS <= progress ? active : inactive);
                canvas.drawRoundRect(x, center - barHeight, x + width, center + barHeight,
                        width / 2, width / 2, paint);
            }
        }
    }
}
