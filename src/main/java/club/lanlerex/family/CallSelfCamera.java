/*
 * Shows a live front or back camera preview in a TextureView and can copy the current preview out
 * as a small JPEG. Callers drive it through setActive and setLensFacing, while openIfReady opens a
 * matching camera, configure builds a repeating preview session, and onSurfaceTextureUpdated sets
 * the ready state once a genuinely new frame reaches the texture, reporting changes through
 * Listener. A generation counter, bumped by every releasePreview, lets late camera and session
 * callbacks see that their attempt was torn down and close what they receive. frame() copies the
 * view on the calling thread, encodes on a single background thread and posts the answer back to
 * the main looper, where camera and session callbacks also run.
 */
package club.lanlerex.family;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CallSelfCamera implements TextureView.SurfaceTextureListener {
    /**
     * Longer edge of the bitmap frame() copies, in pixels; a 1080x1920 view scales by 560/1920 to
     * about 315x560.
     */
    private static final int MAX_FRAME_EDGE = 560;
    /**
     * encode returns null when even its lowest quality exceeds this many bytes.
     */
    private static final int MAX_JPEG_BYTES = 96 * 1024;
    /**
     * frame() answers null when the last accepted texture update is older than this, so a stalled
     * camera never yields an old picture.
     */
    private static final long MAX_FRAME_AGE_MS = 900L;
    /**
     * If no matched frame arrives within this delay after the repeating request starts,
     * firstFrameTimedOut stops the preview and reports it unavailable.
     */
    private static final long FIRST_FRAME_TIMEOUT_MS = 4000L;
    /**
     * Capacity of pendingTimestamps; once 12 are held the oldest capture start time is dropped
     * before adding a new one.
     */
    private static final int PENDING_TIMESTAMPS = 12;

    /**
     * onCameraReady fires only when the ready flag actually changes; onCameraUnavailable always
     * follows a setActive(false), so the caller must request the camera again.
     */
    interface Listener {
        void onCameraReady(boolean ready);
        void onCameraUnavailable();
    }

    private final TextureView preview;
    private final Listener listener;
    private final android.hardware.camera2.CameraManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService encoder = Executors.newSingleThreadExecutor();

    /**
     * What the caller last asked for through setActive; openIfReady and current() both require it.
     */
    private boolean requested;
    private boolean destroyed;
    private boolean ready;
    /**
     * elapsedRealtime of the last accepted texture update, reset to 0 by releasePreview.
     */
    private long frameAt;
    private int lensFacing = android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
    private int sensorDegrees;
    private int appliedRotation = Surface.ROTATION_0;
    private Size previewSize;
    private CameraDevice device;
    private CameraCaptureSession capture;
    private Surface surface;
    /**
     * Incremented by every releasePreview; asynchronous work keeps the value it started with and
     * compares it through current().
     */
    private long generation;
    /**
     * Generation of the open request still waiting for onOpened, or -1 when none; while set,
     * openIfReady will not start a second open.
     */
    private long openingAttempt = -1L;
    /**
     * True while a bitmap is on the encoder thread, so frame() never queues a second one.
     */
    private boolean encoding;
    /**
     * Capture start timestamps collected before the first frame, used to tell a real new frame
     * from content already in the texture.
     */
    private final ArrayDeque<Long> pendingTimestamps = new ArrayDeque<>();
    private long previousTimestamp;
    private long oldTextureTimestamp;
    /**
     * One shared instance so removeCallbacks can cancel exactly the timeout that was posted.
     */
    private final Runnable firstFrameTimeout = this::firstFrameTimedOut;

    /**
     * The mirror is applied at once because lensFacing starts as front; registering as texture
     * listener makes openIfReady run when the texture becomes available.
     */
    CallSelfCamera(TextureView preview, Listener listener) {
        this.preview = preview;
        this.listener = listener;
        manager = preview.getContext().getSystemService(android.hardware.camera2.CameraManager.class);
        applyPreviewMirror();
        preview.setSurfaceTextureListener(this);
    }

    /**
     * Access errors and runtime failures count as no lens.
     */
    boolean hasLens(int lensFacing) {
        try {
            return findLens(lensFacing) != null;
        } catch (CameraAccessException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Ignored after destroy, for the current facing, or for anything but front and back; a switch
     * tears down the current camera and reopens only if still requested.
     */
    void setLensFacing(int lensFacing) {
        if (destroyed || this.lensFacing == lensFacing
                || !supportedFacing(lensFacing)) {
            return;
        }
        this.lensFacing = lensFacing;
        releasePreview();
        applyPreviewMirror();
        openIfReady();
    }

    /**
     * Repeating the current value does nothing.
     */
    void setActive(boolean active) {
        if (requested == active || destroyed) return;
        requested = active;
        if (active) {
            openIfReady();
        } else {
            releasePreview();
        }
    }

    boolean isReady() {
        return ready;
    }

    /**
     * Notifying only on a real change keeps repeated releasePreview calls from sending
     * onCameraReady(false) again and again.
     */
    private void setReady(boolean value) {
        if (ready == value) return;
        ready = value;
        listener.onCameraReady(value);
    }

    private void releasePreview() {
        // Bumping first makes every in-flight callback of the old device or session fail current()
        // and close what it receives.
        generation++;
        main.removeCallbacks(firstFrameTimeout);
        frameAt = 0L;
        previousTimestamp = 0L;
        pendingTimestamps.clear();
        setReady(false);
        if (capture != null) {
            capture.close();
            capture = null;
        }
        // The device reference is cleared once onClosed reports it.
        if (device != null) {
            // close() completes later; openIfReady refuses to open while device is non-null, and
            // onClosed reopens once it clears.
            device.close();
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        previewSize = null;
    }

    /**
     * setActive(false) runs before destroyed is set because setActive does nothing once destroyed;
     * a frame already on the encoder still completes, but its answer is null since current() then
     * fails.
     */
    void destroy() {
        if (destroyed) return;
        setActive(false);
        destroyed = true;
        preview.setSurfaceTextureListener(null);
        encoder.shutdown();
    }

    /**
     * Dropping requested first keeps openIfReady and onClosed from reopening until the caller asks
     * again.
     */
    private void unavailable() {
        setActive(false);
        listener.onCameraUnavailable();
    }

    /**
     * Acts only if a session was configured and still no frame has been accepted.
     */
    private void firstFrameTimedOut() {
        if (requested && capture != null && !ready) {
            unavailable();
        }
    }

    /**
     * Called from setActive, setLensFacing, texture availability and onClosed, and proceeds only
     * when every precondition holds; a missing camera service or permission counts as unavailable.
     * sensorDegrees and previewSize are stored before opening because configure and
     * updateTransform read them.
     */
    @SuppressWarnings("MissingPermission")
    private void openIfReady() {
        if (destroyed || !requested || openingAttempt >= 0L || device != null
                || !preview.isAvailable()) {
            return;
        }
        Context context = preview.getContext();
        if (manager == null
                || context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            unavailable();
            return;
        }
        try {
            Lens lens = findLens(lensFacing);
            if (lens == null) { unavailable(); return; }
            sensorDegrees = lens.orientation();
            previewSize = lens.size();
            openCamera(lens.id(), generation);
        } catch (CameraAccessException | RuntimeException ignored) {
            // openCamera records the attempt before calling the camera service, so a throw there
            // must clear it or no later open could start.
            openingAttempt = -1L;
            unavailable();
        }
    }

    /**
     * Returns the first camera of that facing whose SurfaceTexture sizes yield a choice; a missing
     * sensor orientation counts as 0, and null means no match.
     */
    private Lens findLens(int lensFacing) throws CameraAccessException {
        if (manager == null || !supportedFacing(lensFacing)) {
            return null;
        }
        for (String id : manager.getCameraIdList()) {
            android.hardware.camera2.CameraCharacteristics characteristics =
                    manager.getCameraCharacteristics(id);
            // Comparing through Integer.equals skips a camera whose facing entry is null instead
            // of failing.
            if (!Integer.valueOf(lensFacing).equals(characteristics.get(
                    android.hardware.camera2.CameraCharacteristics.LENS_FACING))) {
                continue;
            }
            android.hardware.camera2.params.StreamConfigurationMap streams =
                    characteristics.get(
                            android.hardware.camera2.CameraCharacteristics
                                    .SCALER_STREAM_CONFIGURATION_MAP);
            Size size = chooseSize(streams == null ? null
                    : streams.getOutputSizes(SurfaceTexture.class));
            Integer orientation = characteristics.get(
                    android.hardware.camera2.CameraCharacteristics.SENSOR_ORIENTATION);
            if (size != null) {
                return new Lens(id, size, orientation == null ? 0 : orientation);
            }
        }
        return null;
    }

    /**
     * The attempt is recorded first so onOpened and the error callbacks can tell whether they
     * still belong to the pending open.
     */
    @SuppressWarnings("MissingPermission")
    private void openCamera(String id, long attempt) throws CameraAccessException {
        openingAttempt = attempt;
        manager.openCamera(id, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice camera) {
                // A different pending attempt means this open was superseded, so the device is
                // closed and not tracked.
                if (openingAttempt != attempt) { camera.close(); return; }
                openingAttempt = -1L;
                // Stored even when stale so onClosed, which compares against device, clears it and
                // lets a fresh open start.
                device = camera;
                if (!current(attempt)) { camera.close(); return; }
                configure(camera, attempt);
            }

            @Override public void onDisconnected(CameraDevice camera) {
                cameraError(camera, attempt);
            }

            @Override public void onError(CameraDevice camera, int error) {
                cameraError(camera, attempt);
            }

            @Override public void onClosed(CameraDevice camera) {
                // Only the tracked device clears the field and triggers a reopen; other closures
                // are ignored.
                if (device != camera) return;
                device = null;
                openIfReady();
            }
        }, main);
    }

    /**
     * A device that is neither pending nor tracked is just closed. Otherwise it becomes the
     * tracked device, so its close, here or through unavailable and releasePreview, ends in
     * onClosed clearing it.
     */
    private void cameraError(CameraDevice camera, long attempt) {
        if (openingAttempt != attempt && device != camera) {
            camera.close();
            return;
        }
        openingAttempt = -1L;
        device = camera;
        if (current(attempt)) {
            unavailable();
        } else {
            camera.close();
        }
    }

    /**
     * True while still requested, not destroyed, and no releasePreview has happened since
     * activeGeneration was taken.
     */
    private boolean current(long activeGeneration) {
        return requested && !destroyed && activeGeneration == generation;
    }

    private void configure(CameraDevice camera, long activeGeneration) {
        SurfaceTexture texture = preview.getSurfaceTexture();
        if (texture == null || previewSize == null) {
            unavailable();
            return;
        }
        try {
            // The texture buffer takes the chosen stream size before the Surface is made, so the
            // camera fills it at that resolution.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            updateTransform();
            final Surface target = new Surface(texture);
            surface = target;
            final CaptureRequest.Builder request =
                    camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(target);
            final java.util.List<android.hardware.camera2.params.OutputConfiguration> outputs =
                    java.util.Collections.singletonList(
                            new android.hardware.camera2.params.OutputConfiguration(target));
            // From API 33 the output is set to no mirroring and sensor-based timestamps; below
            // that, updateTransform adds a horizontal flip for the front lens instead.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                for (android.hardware.camera2.params.OutputConfiguration output : outputs) {
                    output.setMirrorMode(android.hardware.camera2.params.OutputConfiguration
                            .MIRROR_MODE_NONE);
                    output.setTimestampBase(android.hardware.camera2.params.OutputConfiguration
                            .TIMESTAMP_BASE_SENSOR);
                }
            }
            camera.createCaptureSessionByOutputConfigurations(outputs,
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession session) {
                            // A session that arrives after the generation moved on is closed and
                            // never stored.
                            if (!current(activeGeneration)) { session.close(); return; }
                            capture = session;
                            try {
                                // Whatever timestamp the texture already holds is remembered so
                                // onSurfaceTextureUpdated will not take it as the first frame.
                                oldTextureTimestamp = texture.getTimestamp();
                                CameraCaptureSession.CaptureCallback callback =
                                        new CameraCaptureSession.CaptureCallback() {
                                        @Override
                                        public void onCaptureStarted(
                                                CameraCaptureSession startedSession,
                                                CaptureRequest startedRequest,
                                                long timestamp,
                                                long frameNumber) {
                                            // Timestamps are collected only before the first frame
                                            // and only for the stored session.
                                            if (!current(activeGeneration) || ready
                                                    || capture != startedSession) {
                                                return;
                                            }
                                            // Remember recent capture timestamps so the first
                                            // texture update can be matched to a real frame.
                                            if (pendingTimestamps.size()
                                                    == PENDING_TIMESTAMPS) {
                                                pendingTimestamps.removeFirst();
                                            }
                                            pendingTimestamps.addLast(timestamp);
                                            // When the texture already shows this frame, its
                                            // update may have been rejected before this timestamp
                                            // was known, so the check runs again now.
                                            if (texture.getTimestamp() == timestamp) {
                                                onSurfaceTextureUpdated(texture);
                                            }
                                        }
                                    };
                                session.setRepeatingRequest(request.build(), callback, main);
                                main.postDelayed(firstFrameTimeout,
                                        FIRST_FRAME_TIMEOUT_MS);
                            } catch (CameraAccessException | RuntimeException ignored) {
                                unavailable();
                            }
                        }

                        @Override public void onConfigureFailed(
                                CameraCaptureSession session) {
                            session.close();
                            if (current(activeGeneration)) {
                                unavailable();
                            }
                        }
                    }, main);
        } catch (CameraAccessException | RuntimeException ignored) {
            unavailable();
        }
    }

    // Picks the output size whose pixel count is closest to 640x480.
    private static Size chooseSize(Size[] options) {
        // Ties keep the earlier option; among 1920x1080, 640x360 and 800x600 the distances from
        // 307200 are 1766400, 76800 and 172800, so 640x360 is chosen.
        if (options == null || options.length == 0) return null;
        Size closest = options[0];
        long closestDistance = Long.MAX_VALUE;
        for (Size candidate : options) {
            long distance = Math.abs((long) candidate.getWidth() * candidate.getHeight()
                    - 640L * 480L);
            if (distance < closestDistance) {
                closest = candidate;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private boolean frontFacing() {
        return lensFacing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
    }

    /**
     * Flips the whole view for the front lens.
     */
    private void applyPreviewMirror() {
        preview.setScaleX(frontFacing() ? -1f : 1f);
    }

    /**
     * Runs only once previewSize is known and the view has been laid out; it records the display
     * rotation used, which updateDisplayRotation compares against later.
     */
    void updateTransform() {
        int viewWidth = preview.getWidth();
        int viewHeight = preview.getHeight();
        if (previewSize == null || viewWidth == 0 || viewHeight == 0) return;
        Display display = preview.getDisplay();
        appliedRotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        boolean swap = sensorDegrees % 180 != 0;
        float bufferWidth = swap ? previewSize.getHeight() : previewSize.getWidth();
        float bufferHeight = swap ? previewSize.getWidth() : previewSize.getHeight();
        // ROTATION_90 and ROTATION_270 are the odd constants, the quarter turns that exchange
        // width and height.
        boolean displaySwap = appliedRotation % 2 != 0;
        float rotatedWidth = displaySwap ? bufferHeight : bufferWidth;
        float rotatedHeight = displaySwap ? bufferWidth : bufferHeight;
        // Center-crop the buffer into the view, then undo the display rotation.
        float scale = Math.max(viewWidth / rotatedWidth, viewHeight / rotatedHeight);
        Matrix matrix = new Matrix();
        float horizontalMirror = frontFacing()
                && android.os.Build.VERSION.SDK_INT < 33 ? -1f : 1f;
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        matrix.setScale(bufferWidth * scale * horizontalMirror / viewWidth,
                bufferHeight * scale / viewHeight, centerX, centerY);
        // Each rotation step is a quarter turn, undone around the view center.
        matrix.postRotate(-90f * appliedRotation, centerX, centerY);
        preview.setTransform(matrix);
    }

    /**
     * onFrame is answered exactly once: null when not ready, already encoding, the last frame is
     * too old, the view is under 2 pixels, or the copy fails; otherwise the JPEG or null arrives
     * later through the main looper.
     */
    void frame(java.util.function.Consumer<byte[]> onFrame) {
        if (!ready || encoding
                || SystemClock.elapsedRealtime() - frameAt > MAX_FRAME_AGE_MS) {
            onFrame.accept(null);
            return;
        }
        int width = preview.getWidth();
        int height = preview.getHeight();
        if (width < 2 || height < 2) {
            onFrame.accept(null);
            return;
        }
        // The transform is refreshed first if the display has turned, so the copied bitmap matches
        // the screen.
        updateDisplayRotation();
        float scale = MAX_FRAME_EDGE / (float) Math.max(width, height);
        Bitmap bitmap = null;
        try {
            bitmap = preview.getBitmap(Math.max(2, Math.round(width * scale)),
                    Math.max(2, Math.round(height * scale)));
        } catch (RuntimeException ignored) {
            bitmap = null;
        }
        if (bitmap == null) {
            onFrame.accept(null);
            return;
        }
        encoding = true;
        final Bitmap frameBitmap = bitmap;
        // Captured so an answer arriving after a lens switch, deactivation or destroy becomes
        // null.
        final long activeGeneration = generation;
        encoder.execute(() -> {
            byte[] data;
            try {
                data = encode(frameBitmap);
            } catch (RuntimeException ignored) {
                data = null;
            } finally {
                // The bitmap is recycled on the encoder thread whether or not encoding succeeded.
                frameBitmap.recycle();
            }
            final byte[] result = data;
            main.post(() -> {
                encoding = false;
                onFrame.accept(current(activeGeneration) ? result : null);
            });
        });
    }

    // Tries decreasing JPEG qualities until the result fits the size limit.
    private static byte[] encode(Bitmap bitmap) {
        // Sizing the buffer at the limit avoids regrowth for any accepted result; a failed
        // compress also moves on to the next quality.
        ByteArrayOutputStream output = new ByteArrayOutputStream(MAX_JPEG_BYTES);
        for (int quality : new int[] {75, 56, 38}) {
            output.reset();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)
                    && output.size() <= MAX_JPEG_BYTES) {
                return output.toByteArray();
            }
        }
        return null;
    }

    /**
     * An available texture is one of the conditions openIfReady waits for.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openIfReady();
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
            int height) {
        updateTransform();
    }

    /**
     * The camera output is released before returning true, which lets the view release the
     * SurfaceTexture itself.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releasePreview();
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Also called directly from onCaptureStarted; updates for another texture or without a
        // session are ignored.
        if (!requested || capture == null || surface != preview.getSurfaceTexture()) return;
        long timestamp = surface.getTimestamp();
        // Before the first frame, only accept updates matching a started capture,
        // skipping whatever was left in the texture from before.
        boolean repeatingFrame = ready && timestamp == previousTimestamp;
        boolean warmingUnmatchedFrame = !ready
                && (timestamp == oldTextureTimestamp
                || !pendingTimestamps.contains(timestamp));
        // Timestamps must rise strictly, so repeated or older content never refreshes frameAt.
        if (repeatingFrame || timestamp <= previousTimestamp || warmingUnmatchedFrame) return;
        previousTimestamp = timestamp;
        // The first accepted frame cancels the timeout and discards the collected timestamps.
        if (!ready) {
            main.removeCallbacks(firstFrameTimeout);
            pendingTimestamps.clear();
        }
        updateDisplayRotation();
        frameAt = SystemClock.elapsedRealtime();
        setReady(true);
    }

    /**
     * The transform is recomputed only when the display rotation differs from the one last
     * applied.
     */
    private void updateDisplayRotation() {
        Display display = preview.getDisplay();
        if (display != null && display.getRotation() != appliedRotation) {
            updateTransform();
        }
    }

    private static boolean supportedFacing(int lensFacing) {
        return lensFacing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT
                || lensFacing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
    }

    /**
     * Camera id, chosen output size and sensor orientation in degrees, as findLens produced them.
     */
    private record Lens(String id, Size size, int orientation) {}
}
