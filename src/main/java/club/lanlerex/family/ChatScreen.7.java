/*
 * Builds the media parts of a chat screen: photo thumbnails, video cards with posters and
 * durations, audio bubbles, status lines for media entries, and a server poll for media status
 * changes. Thumbnails are registered per session and fetched only when near the scroll viewport,
 * with at most two requests in flight. Bytes come from the session's attachments when a local
 * history exists, otherwise straight from the API, and are downsampled on one shared background
 * thread before returning to the main thread. Every async callback checks that the session is
 * still live and that its mediaEpoch is unchanged, so results for a superseded state are dropped.
 * Polling reschedules itself on the main looper, slows down after a failure and stops after three.
 */
package club.lanlerex.family;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatScreen {
    /**
     * MINE fills outgoing picture cards; TINT fills incoming ones and the letter avatars.
     */
    private static final int MINE = Color.rgb(220, 235, 215);
    private static final int TINT = Color.rgb(232, 239, 226);
    /**
     * Matches a lowercase 36-character hex id in 8-4-4-4-12 groups; callers use matches(), so the
     * whole string must fit, and mediaContentPath relies on that fixed length.
     */
    private static final Pattern PROJECT_ID = Pattern.compile(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}");

    private final FamilyActivity host;
    private final PilotUi ui;
    private final FamilyApi api;
    /**
     * Poll runnables posted here run on the main thread, the same thread as the view callbacks, so
     * the session fields they change are touched from one thread.
     */
    private final Handler mediaPolls = new Handler(Looper.getMainLooper());
    private static final ExecutorService IMAGE_DECODER =
            Executors.newSingleThreadExecutor(); // Shared by all sessions; decodes one image at a time.
    /**
     * canPollMedia compares this against a closed session, so a detached trial stops polling while
     * the current screen shows its transcript.
     */
    private Session current;

    /**
     * One rendered picture or video card. The path is the key into session.images, imageFailures
     * and imageRequests, and several cards can share one path; a non-null videoTime marks a video
     * card and makes loadImage fetch a poster instead of a picture.
     */
    private static final class Thumb {
        final String path;
        final FrameLayout card;
        final ImageView image;
        final TextView placeholder;
        final String label;
        TextView videoTime;

        Thumb(String path, FrameLayout card, ImageView image, TextView placeholder, String label) {
            this.path = path;
            this.card = card;
            this.image = image;
            this.placeholder = placeholder;
            this.label = label;
        }
    }

    /**
     * Demo sessions use the host's demo portrait, others their avatarFace; with no bitmap it falls
     * back to a tinted bubble holding the first code point of the name, so the name must not be
     * empty.
     */
    private View avatar(Session s, int size) {
        Bitmap photo = s.demo ? host.demoPortrait() : s.avatarFace;
        if (photo != null) {
            ImageView image = new ImageView(host);
            image.setImageBitmap(photo);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            round(image, dp(size) / 2f);
            return image;
        }
        // charCount keeps a surrogate pair whole, so a name starting with an emoji yields both
        // chars rather than half of it.
        String glyph = s.name.substring(0, Character.charCount(s.name.codePointAt(0)));
        TextView bubble = ui.text(glyph, size >= 40 ? 20 : 15, 0xff235843, true);
        bubble.setGravity(Gravity.CENTER);
        bubble.setBackground(ui.surface(TINT, size / 2f));
        bubble.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return bubble;
    }

    /**
     * The outline is recomputed from the view's current size whenever it is requested, so the
     * rounding follows later layout changes.
     */
    private static void round(View view, float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * A preview bitmap wins over the session cache. With neither, and an empty serverPath, the
     * card stays a captioned placeholder that is never registered for loading.
     */
    private void picture(Session session, String serverPath, Bitmap preview,
                         boolean outgoing, String description) {
        FrameLayout image = new FrameLayout(host);
        image.setMinimumWidth(dp(174));
        image.setMinimumHeight(dp(134));
        image.setBackground(ui.surface(outgoing ? MINE : TINT, 14));
        round(image, dp(14));
        ImageView imageView = new ImageView(host);
        imageView.setContentDescription(description);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.addView(imageView, new FrameLayout.LayoutParams(dp(174), dp(134)));
        TextView caption = ui.text(description, 13, 0xff235843, true);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(dp(7), dp(5), dp(7), dp(5));
        image.addView(caption, new FrameLayout.LayoutParams(-1, -1));
        Thumb card = new Thumb(serverPath, image, imageView, caption, description);
        Bitmap cached = preview != null ? preview : session.images.get(serverPath);
        if (cached != null) {
            showImage(session, card, cached);
        } else if (!serverPath.isEmpty()) {
            // Registration in session.thumbs is what lets visibleImages load the card later; a
            // path already in imageFailures is marked failed at once instead of being requested
            // again.
            session.thumbs.add(card);
            if (session.imageFailures.contains(serverPath)) markImageFailed(session, card);
        }
        place(session, image, outgoing);
    }

    /** Loads only thumbnails within 120dp of the viewport. */
    private void visibleImages(Session session) {
        // A scroll height of 0 means the list is not laid out yet, so positions would be
        // meaningless.
        if (!live(session) || session.scroll.getHeight() == 0) return;
        int[] scrollAt = new int[2];
        int[] cardAt = new int[2];
        session.scroll.getLocationInWindow(scrollAt);
        for (Thumb card : session.thumbs) {
            // At most two image requests in flight.
            if (session.imageRequests.size() >= 2) return;
            // Because the limit check above returns from the whole loop, cached cards further down
            // also wait for the next pass once two requests are running.
            Bitmap cached = session.images.get(card.path);
            if (cached != null) {
                showImage(session, card, cached);
                continue;
            }
            if (session.imageFailures.contains(card.path)
                    || session.imageRequests.contains(card.path)) continue;
            card.card.getLocationInWindow(cardAt);
            // A card with no height yet is skipped until a later pass sees it laid out.
            if (card.card.getHeight() == 0) continue;
            // Window y coordinates with margin m = dp(120): e.g. scroll top 100, height 800, m 120
            // gives a window of -20 to 1020; a card at top 1000 loads, one at top 1030 does not.
            boolean near = cardAt[1] + card.card.getHeight() >= scrollAt[1] - dp(120)
                    && cardAt[1] <= scrollAt[1] + session.scroll.getHeight() + dp(120);
            if (near) loadImage(session, card);
        }
    }

    /**
     * Adding the path to imageRequests both dedupes and reserves one of the two slots. The result
     * callback drops itself if the session is gone, the epoch moved, or the request entry was
     * already removed; otherwise it caches the bitmap or records the failure.
     */
    private void loadImage(Session session, Thumb card) {
        String serverPath = card.path;
        if (!session.imageRequests.add(serverPath)) return;
        long epoch = session.mediaEpoch;
        PictureResult apply = (result, error) -> {
            if (!live(session) || session.mediaEpoch != epoch
                    || !session.imageRequests.remove(serverPath)) return;
            if (result != null) {
                session.images.put(serverPath, result);
            } else {
                session.imageFailures.add(serverPath);
                // Only trial sessions turn a 404 or 410 into an expired photo, which
                // markImageFailed shows without a retry.
                if (session.trial && gone(error)) session.expiredImages.add(serverPath);
            }
            // Every card showing this path gets the result.
            for (Thumb sharing : session.thumbs) {
                if (!serverPath.equals(sharing.path)) continue;
                if (result == null) markImageFailed(session, sharing);
                else showImage(session, sharing, result);
            }
            // Removing the request freed a slot, so the next nearby card can start loading.
            visibleImages(session);
        };
        // Picture cards are decoded to a longest side of at most Math.min(1000, dp(620)); video
        // cards ask the video files helper for a poster and its duration.
        if (card.videoTime == null) {
            readPicture(session, serverPath, Math.min(1000, dp(620)), apply);
            return;
        }
        videoFiles(session).poster(serverPath, Math.min(640, dp(260)), (preview, duration, error) -> {
            // The duration is stored only while this request is still current; apply then repeats
            // those checks and shows the poster, which reads the duration from videoTimes.
            if (live(session) && session.mediaEpoch == epoch
                    && session.imageRequests.contains(serverPath) && !duration.isEmpty()) {
                session.videoTimes.put(serverPath, duration);
            }
            apply.done(preview, error);
        });
    }

    /**
     * Three outcomes: a video card only shows a poster notice and keeps its play listener, an
     * expired photo becomes inert, and any other photo offers tap-to-retry.
     */
    private void markImageFailed(Session session, Thumb card) {
        if (card.videoTime != null) {
            card.placeholder.setText("封面暂不可用");
            card.placeholder.setVisibility(View.VISIBLE);
            return;
        }
        if (session.expiredImages.contains(card.path)) {
            card.placeholder.setText("照片已过期，本机没有副本");
            card.card.setOnClickListener(null);
            card.card.setClickable(false);
            return;
        }
        card.placeholder.setText("照片未载入\n点按重试");
        card.card.setFocusable(true);
        // Retrying clears the failure and reruns visibleImages, which reloads the card only if it
        // is still near the viewport and a slot is free.
        card.card.setOnClickListener(retry -> {
            session.imageFailures.remove(card.path);
            card.placeholder.setText("正在读取…");
            visibleImages(session);
        });
    }

    private void showImage(Session session, Thumb card, Bitmap cached) {
        // Sizing happens only for the first bitmap; later calls for the same card skip to the
        // placeholder and listener updates.
        if (card.image.getDrawable() == null) {
            // Keep the view pinned to the end only if the reader was already there.
            boolean chatVisible = card.card.isAttachedToWindow() && nearEnd(session);
            // Fits the bitmap into a box dp(174) wide and dp(232) high while keeping its aspect:
            // e.g. a 1000×500 bitmap in a 300×400 box gives ratio min(0.3, 0.8) = 0.3, so 300×150.
            float ratio = Math.min(dp(174) / (float) cached.getWidth(), dp(232) / (float) cached.getHeight());
            int width = Math.max(1, Math.round(cached.getWidth() * ratio));
            int height = Math.max(1, Math.round(cached.getHeight() * ratio));
            card.card.setMinimumWidth(width);
            card.card.setMinimumHeight(height);
            card.image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
            card.image.setImageBitmap(cached);
            if (chatVisible) {
                // Posted so the scroll runs after layout has taken the card's new height into log.
                session.scroll.post(() -> {
                    if (live(session)) session.scroll.scrollTo(0,
                            Math.max(0, session.log.getHeight() - session.scroll.getHeight()));
                });
            }
        }
        card.placeholder.setVisibility(View.GONE);
        // Video cards return here, keeping the play listener set by videoCard instead of the
        // enlarge listener below.
        if (card.videoTime != null) {
            String duration = session.videoTimes.get(card.path);
            if (duration != null) {
                card.videoTime.setText(duration);
                card.videoTime.setVisibility(View.VISIBLE);
            }
            return;
        }
        if (!card.card.isClickable()) card.card.setFocusable(true);
        // A tap shows the cached preview at once, then fetches a version with a longest side of at
        // most 2048; it replaces the preview only if the dialog is still showing and the epoch is
        // unchanged, and a failure keeps the preview and shows a message.
        card.card.setOnClickListener(view -> {
            if (!live(session)) return;
            ImageView enlarged = new ImageView(host);
            enlarged.setContentDescription(card.label);
            enlarged.setScaleType(ImageView.ScaleType.FIT_CENTER);
            enlarged.setAdjustViewBounds(true);
            enlarged.setImageBitmap(cached);
            AlertDialog dialog = new AlertDialog.Builder(host).setView(enlarged)
                    .setPositiveButton("关闭", null).create();
            present(session, dialog);
            if (!card.path.isEmpty()) {
                long epoch = session.mediaEpoch;
                readPicture(session, card.path, 2048, (original, ignored) -> {
                    if (live(session) && session.mediaEpoch == epoch && dialog.isShowing()) {
                        if (original != null) enlarged.setImageBitmap(original);
                        else host.message("原图暂时无法加载，当前显示预览。");
                    }
                });
            }
        });
    }

    /**
     * Two-pass decode: read only the bounds, then decode with the smallest power-of-two sample
     * that brings the longest side within maxSide. Example: side 4000 and maxSide 1000 tries 1 and
     * 2, stops at 4 since 4000/4 = 1000. Null, empty or undecodable bytes give null.
     */
    private static Bitmap sample(byte[] bytes, int maxSide) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        if (side <= 0) return null;
        int sample = 1;
        while (side / sample > maxSide) sample *= 2;
        bounds.inSampleSize = sample;
        bounds.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    }

    private boolean isUserPhoto(Session session, String path) {
        String folder = session.chatPath() + "/photos/";
        // True only for chatPath() + "/photos/" followed by exactly one id and nothing more.
        return path.startsWith(folder) && PROJECT_ID.matcher(path.substring(folder.length())).matches();
    }

    /** A permanently removed object should disable a private thumbnail instead of inviting retries. */
    private static boolean gone(FamilyApi.Failure error) {
        // A null error never counts as gone, so failures without a status never mark a photo
        // expired.
        return error != null && (error.status == 404 || error.status == 410);
    }

    private ChatAttachments attachments(Session session) {
        if (session.localHistory == null) return null;
        // The helper is compared by reference with the current localHistory and rebuilt,
        // cancelling the old one, when the history object changes; with no history, callers fall
        // back to the API.
        if (session.attachments == null || session.attachments.history != session.localHistory) {
            if (session.attachments != null) session.attachments.cancel();
            session.attachments = ChatAttachments.forHistory(api, session.localHistory);
        }
        return session.attachments;
    }

    private ChatVideoFiles videoFiles(Session session) {
        if (session.videoFiles == null) {
            // The resolver calls attachments(session) on every fetch, so it always uses the helper
            // for the current history.
            session.videoFiles = new ChatVideoFiles((path, done) -> {
                ChatAttachments attachments = attachments(session);
                // Without a local history, play straight from the API.
                if (attachments == null) api.playbackFile(path, done);
                else attachments.playback(path, done);
            });
        }
        return session.videoFiles;
    }

    /**
     * Clearing the field makes the next videoFiles call build a new helper; cached durations are
     * evicted with it.
     */
    private static void closeVideoFiles(Session session) {
        if (session.videoFiles != null) {
            session.videoFiles.close();
            session.videoFiles = null;
        }
        session.videoTimes.evictAll();
    }


    /**
     * A null bitmap means failure, and error can still be null then, as for a local photo without
     * history or undecodable bytes.
     */
    private interface PictureResult { void done(Bitmap bitmap, FamilyApi.Failure error); }

    /**
     * Routes by path: "local-photo:" paths are read from the local history blob, others go through
     * attachments or plain API bytes. Undecodable bytes are reported with a null error, so apply
     * treats them as an ordinary failure rather than an expiry.
     */
    private void readPicture(Session session, String path, int maxSide, PictureResult result) {
        ChatAttachments attachments = attachments(session);
        FamilyApi.Binary handle = (bytes, error) -> {
            if (bytes == null || error != null) {
                result.done(null, error);
                return;
            }
            // Decode off the main thread, then report back on it.
            IMAGE_DECODER.execute(() -> {
                Bitmap decoded = sample(bytes, maxSide);
                // Results are delivered on the UI thread, where the session sets and views are
                // changed.
                host.runOnUiThread(() -> result.done(decoded, null));
            });
        };
        if (path.startsWith("local-photo:")) {
            if (session.localHistory == null) { result.done(null, null); return; }
            ChatAttachments.readLocalBlob(session.localHistory, path, handle);
            return;
        }
        if (attachments == null) api.bytes(path, handle);
        else attachments.image(path, handle);
    }

    /**
     * Returns the media entry's content URL when both its id and URL have the expected shape for this
     * session, otherwise an empty string.
     */
    private String mediaContentPath(Session session, JSONObject media) {
        String id = value(media, "id");
        String url = value(media, "url");
        if (!PROJECT_ID.matcher(id).matches()) return "";
        String suffix = "/" + id + "/content";
        // Outside a trial only the exact mediaPath() + "/" + id + "/content" is accepted.
        if (!session.trial) return (session.mediaPath() + suffix).equals(url) ? url : "";
        String folder = session.studioPath() + "/trial-media/";
        // A trial URL must be the trial-media folder, one 36-character id, then this entry's
        // suffix; the length check rules out extra segments, and the folder id need not equal the
        // entry id.
        if (!url.startsWith(folder) || !url.endsWith(suffix)
                || url.length() != folder.length() + 36 + suffix.length()
                || !PROJECT_ID.matcher(url.substring(folder.length(), folder.length() + 36)).matches()) {
            return "";
        }
        return url;
    }

    /** Prefetches the ready media of a trial transcript. */
    private void primeTrialMedia(Session session) {
        if (!session.trial || session.localHistory == null) return;
        ChatAttachments attachments = attachments(session);
        // Newest turns first.
        for (int turn = session.turns.length() - 1; turn >= 0; turn--) {
            JSONObject item = session.turns.optJSONObject(turn);
            JSONArray array = item == null ? null : item.optJSONArray("media");
            for (int index = 0; array != null && index < array.length(); index++) {
                JSONObject media = array.optJSONObject(index);
                // Only ready entries of a known kind with an accepted path are prefetched; the
                // second argument is true only for images.
                if (!"ready".equals(value(media, "status"))) continue;
                String path = mediaContentPath(session, media);
                String kind = value(media, "kind");
                if (path.isEmpty() || (!"image".equals(kind) && !"audio".equals(kind)
                        && !"video".equals(kind))) continue;
                attachments.prefetch(path, "image".equals(kind));
            }
        }
        // For a closed session this also (re)starts polling, still subject to the guards in
        // scheduleMedia.
        if (session.closed) scheduleMedia(session);
    }

    /**
     * An entry with an invalid id or an unknown kind renders nothing. A ready entry with an
     * accepted path becomes a picture, video card or audio bubble; a ready entry whose path is
     * rejected falls through to the checks below. Any status other than the three listed result
     * cases and the pending ones renders nothing.
     */
    private void mediaCard(Session session, JSONObject media) {
        String id = value(media, "id");
        String kind = value(media, "kind");
        String status = value(media, "status");
        if (!PROJECT_ID.matcher(id).matches()) return;
        String label = "image".equals(kind) ? "照片" : "audio".equals(kind) ? "语音"
                : "video".equals(kind) ? "视频" : "";
        if (label.isEmpty()) return;
        String path = mediaContentPath(session, media);
        if ("ready".equals(status) && !path.isEmpty()) {
            if ("image".equals(kind)) {
                picture(session, path, null, false, label);
                return;
            }
            if ("video".equals(kind)) {
                videoCard(session, path);
                return;
            }
            TextView audio = bubble(session, "▶  " + label, false);
            audio.setTextIsSelectable(false);
            audio.setContentDescription("播放" + label);
            audio.setFocusable(true);
            // Tapping the audio bubble plays the accepted content path through play.
            audio.setOnClickListener(ignored -> play(session, path, label, false));
            return;
        }
        if (mediaPending(status)) {
            String text;
            // kind is already image, audio or video here, since label was non-empty, so the
            // default branch covers audio.
            switch (kind) {
                case "image": text = "正在为你拍一张近照，稍等一下下"; break;
                case "video": text = "正在录一小段视频，马上发给你"; break;
                default: text = "正在为你准备一段语音";
            }
            pendingReply(session, text);
            return;
        }
        String result = "";
        switch (status) {
            case "expired": result = "之前那份" + label + "现在看不了了。"; break;
            case "failed": result = "这回" + label + "没发出来。"; break;
            case "cancelled": result = "这回先不发" + label + "了。"; break;
        }
        if (!result.isEmpty()) bubble(session, result, false).setTextColor(0xff526459);
    }

    /**
     * A dark card with a poster, a centered play glyph, a hint line that markImageFailed uses as
     * its placeholder, and a hidden duration badge that showImage fills in.
     */
    private void videoCard(Session session, String path) {
        FrameLayout card = new FrameLayout(host);
        card.setBackgroundColor(0xff38403b);
        round(card, dp(14));
        card.setContentDescription("播放视频");
        card.setFocusable(true);
        card.setOnClickListener(v -> play(session, path, "视频", true));

        ImageView poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(poster, new FrameLayout.LayoutParams(dp(164), dp(212)));
        TextView glyph = ui.text("▶", 20, 0xffffffff, true);
        glyph.setGravity(Gravity.CENTER);
        glyph.setPadding(dp(2), 0, 0, 0);
        GradientDrawable button = ui.surface(0x80000000, 24);
        button.setStroke(dp(1), 0xcfffffff);
        glyph.setBackground(button);
        card.addView(glyph, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER));
        TextView hint = ui.text("", 12, 0xffffffff, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, 0, 0, dp(12));
        hint.setVisibility(View.GONE);
        card.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        TextView duration = ui.text("", 12, 0xffffffff, true);
        duration.setPadding(dp(6), dp(2), dp(6), dp(2));
        duration.setBackground(ui.surface(0x99000000, 6));
        duration.setVisibility(View.GONE);
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                -2, -2, Gravity.BOTTOM | Gravity.END);
        placement.setMargins(dp(7), 0, dp(7), dp(7));
        card.addView(duration, placement);
        // Children are hidden from accessibility so the card's own description is the one that is
        // read.
        for (int index = 0; index < card.getChildCount(); index++) {
            card.getChildAt(index).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        Thumb thumb = new Thumb(path, card, poster, hint, "视频");
        // Setting videoTime is what makes loadImage fetch a poster with a duration for this card.
        thumb.videoTime = duration;
        Bitmap cachedPoster = session.images.get(path);
        if (cachedPoster != null) {
            showImage(session, thumb, cachedPoster);
        } else {
            session.thumbs.add(thumb);
            if (session.imageFailures.contains(path)) markImageFailed(session, thumb);
        }
        place(session, card, false);
    }

    /**
     * A live session may poll unless it is a trial without a valid, available transcript. A
     * detached session may poll only if it is a closed trial, the activity is alive,
     * detachedPollUntil has not passed, canReceive accepts its epoch, and the current screen does
     * not show the same transcript.
     */
    private boolean canPollMedia(Session session) {
        // && binds tighter than ||, so the live case reads !trial || (transcript != null && valid
        // && available).
        if (live(session)) {
            // A trial only polls while its transcript is valid and available.
            return !session.trial || session.transcript != null
                    && session.transcript.valid && session.available;
        }
        // A closed trial may keep polling for a limited time, unless the current screen shows its transcript.
        return session.trial && session.closed && !host.isDestroyed()
                && SystemClock.elapsedRealtime() < session.detachedPollUntil
                && canReceive(session, session.mediaEpoch)
                && (current == null || current.transcript != session.transcript);
    }

    private void scheduleMedia(Session session) {
        // Nothing is queued for demo sessions, when polling is not allowed, while a poll is queued
        // or a request is in flight, when nothing is pending, or after three straight failures.
        if (session.demo || !canPollMedia(session) || session.poll != null || session.polling
                || !pending(session) || session.pollFailures >= 3) return;
        session.poll = () -> {
            // Cleared first so the reschedule calls inside the response can queue a new runnable;
            // the checks are repeated because the state may have changed during the delay.
            session.poll = null;
            if (!canPollMedia(session) || !pending(session)) return;
            // polling blocks any new schedule until the request answers.
            session.polling = true;
            long epoch = session.mediaEpoch;
            api.request("GET", session.mediaPath(), null, (state, error) -> {
                session.polling = false;
                if (!canPollMedia(session)) return;
                // If the epoch moved during the request, the response is ignored and the next poll
                // is queued.
                if (session.mediaEpoch != epoch) { scheduleMedia(session); return; }
                if (error != null || state == null) {
                    // Ended access or a 409 conflict closes the private content instead of counting as a failure.
                    boolean denied = accessEnded(error) || error != null && error.status == 409;
                    if (denied) {
                        // A detached session returns here without rescheduling, so a denied
                        // response ends its polling.
                        if (!live(session)) return;
                        session.available = false;
                        clearPrivateContent(session);
                        if (accessEnded(error)) identity(session, null, "");
                        preview(session);
                        controls(session);
                        render(session, false);
                    } else {
                        // Each failure lengthens the delay to 9 s; after the third, the guard in
                        // scheduleMedia stops polling and the note below is shown.
                        session.pollFailures++;
                    }
                    if (live(session) && (session.pollFailures >= 3 || denied)) {
                        note(session, reason(error, "照片或视频状态暂时无法刷新。"), true);
                    }
                    // For a live trial, available is now false, so canPollMedia fails and this
                    // call ends polling after a denial.
                    scheduleMedia(session);
                    return;
                }
                // Success resets the count, so the next delay is 4.5 s again.
                session.pollFailures = 0;
                JSONArray media = state.optJSONArray("media");
                if (media == null) {
                    scheduleMedia(session);
                    return;
                }
                // Trials and shared chats merge the returned media differently; a change in a live
                // session re-renders and returns here without queuing a poll.
                boolean changed = session.trial ? mergeTrialMedia(session, media)
                        : mergeSharedMedia(session, media);
                if (changed && live(session)) {
                    render(session, nearEnd(session));
                    return;
                }
                scheduleMedia(session);
            });
        };
        // Closed sessions wait 15 s, others 4.5 s, or 9 s while failures are counted.
        mediaPolls.postDelayed(session.poll, session.closed ? 15_000 : session.pollFailures == 0 ? 4_500 : 9_000);
    }

}
