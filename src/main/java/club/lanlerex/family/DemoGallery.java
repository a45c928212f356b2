/*
 * Builds a row of two equal-width demo cards, a photo and a short video call preview, each opening
 * a full-screen dialog when tapped. A tap first runs the caller's cancelComposer, then open()
 * dismisses any earlier viewer and shows either the photo or a VideoView playing a bundled raw
 * resource. Only one viewer is tracked; its dismiss listener stops playback and clears the field,
 * and close() lets the owner dismiss it.
 */
package club.lanlerex.family;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

/** Two compact, locally owned cards and their independent full-screen demos. */
final class DemoGallery {
    private final FamilyActivity host;
    private final PilotUi ui;
    /**
     * The dialog currently shown, or null; set in open() and cleared by that dialog's own dismiss
     * listener.
     */
    private Dialog viewer;

    DemoGallery(FamilyActivity host, PilotUi ui) {
        this.host = host;
        this.ui = ui;
    }

    View cards(Runnable cancelComposer) {
        LinearLayout row = ui.row();
        row.setPadding(ui.dp(8), ui.dp(5), ui.dp(8), ui.dp(8));
        // The photo card comes first, then the video card, with a 10 dp gap between them.
        addCard(row, false, cancelComposer);
        ui.gap(row, 10);
        addCard(row, true, cancelComposer);
        return row;
    }

    private void addCard(LinearLayout row, boolean video,
                         Runnable cancelComposer) {
        String caption = video ? "通话预览 · 5 秒" : "林叔发来的近照";
        FrameLayout card = new FrameLayout(host);
        card.setBackground(ui.card(PilotUi.WHITE, 16));
        card.setClipToOutline(true);
        card.setFocusable(true);
        // The child views below are hidden from accessibility, so this description is all that is
        // read for the card.
        card.setContentDescription(video
            ? "播放林叔的五秒视频通话演示" : "全屏查看林叔挥手的近照");
        card.setOnClickListener(view -> {
            cancelComposer.run();
            open(video);
        });

        ImageView image = new ImageView(host);
        // The video card shows a still image as its poster, with a play icon laid over it.
        image.setImageResource(video ? R.drawable.demo_portrait
            : R.drawable.linshu_waving);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(image, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (video) {
            ImageView play = new ImageView(host);
            play.setImageResource(android.R.drawable.ic_media_play);
            play.setColorFilter(Color.WHITE);
            play.setBackground(ui.surface(0x99000000, 24));
            play.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
            play.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.addView(play, new FrameLayout.LayoutParams(
                ui.dp(41), ui.dp(41), Gravity.CENTER));
        }

        TextView label = ui.text(caption, 14, Color.WHITE, true);
        label.setPadding(ui.dp(9), ui.dp(5), ui.dp(7), ui.dp(5));
        label.setBackgroundColor(0x990F241B);
        label.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(label, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Width 0 with weight 1 splits the row evenly between the two cards, each 127 dp tall.
        row.addView(card, new LinearLayout.LayoutParams(
            0, ui.dp(127), 1));
    }

    private void open(boolean video) {
        // Dismisses a viewer that is still open, which also stops its video.
        close();
        Dialog dialog = new Dialog(host,
            android.R.style.Theme_Material_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(host);
        root.setBackgroundColor(Color.BLACK);

        final VideoView videoView = video ? new VideoView(host) : null;
        if (videoView == null) {
            ImageView photo = new ImageView(host);
            photo.setImageResource(R.drawable.linshu_waving);
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setContentDescription("林叔在老屋窗边挥手");
            root.addView(photo, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            videoView.setContentDescription("林叔的视频通话演示");
            root.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            videoView.setOnCompletionListener(player -> dialog.dismiss());
            // Returning true marks the error as handled by this listener.
            videoView.setOnErrorListener((player, what, extra) -> {
                host.message("这段演示暂时无法播放。");
                dialog.dismiss();
                return true;
            });
        }

        Button close = ui.button(video ? "结束演示" : "关闭", false);
        close.setOnClickListener(view -> dialog.dismiss());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP | Gravity.END);
        closeParams.topMargin = ui.dp(18);
        closeParams.setMarginEnd(ui.dp(16));
        root.addView(close, closeParams);

        dialog.setContentView(root);
        viewer = dialog;
        // Release the player when the viewer goes away.
        dialog.setOnDismissListener(ignored -> {
            if (videoView != null) videoView.stopPlayback();
            // Clears the field only while it still points at this dialog, so a late dismiss of an
            // older viewer leaves a newer one tracked.
            if (viewer == dialog) viewer = null;
        });
        dialog.show();
        if (videoView != null) {
            // Playback starts only after the dialog is shown, from a raw resource addressed by
            // package name and resource id.
            videoView.setVideoURI(Uri.parse("android.resource://"
                + host.getPackageName() + "/" + R.raw.linshu_call_preview));
            videoView.start();
        }
    }

    void close() {
        // Nothing is cleared here; the dialog's dismiss listener resets viewer.
        if (viewer != null) viewer.dismiss();
    }
}
