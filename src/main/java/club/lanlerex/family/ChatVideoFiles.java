/*
 * Opens each video through a Source once for all readers that ask while the open is in flight,
 * hands the file's descriptor to every waiting Reader, and keeps the two most recently used files
 * open in an LRU cache that closes what it drops. poster() builds on read(): it duplicates the
 * descriptor, decodes a first frame and a duration on a single decoder thread, and posts the
 * result back to the main thread. forget() and close() drop waiters and cached files, and an open
 * that completes afterwards closes its file without calling anyone.
 */
package club.lanlerex.family;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screen-owned, deduplicated video reads for chat posters and playback. */
final class ChatVideoFiles {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService DECODER =
        Executors.newSingleThreadExecutor();

    interface Source {
        void open(String ciphertextRel, FamilyApi.Playback callback);
    }

    interface Reader {
        void read(FileDescriptor file, FamilyApi.Failure error);
    }

    interface Poster {
        void show(Bitmap poster, String duration, FamilyApi.Failure error);
    }

    private final Source source;
    /**
     * Readers waiting on an open that has not completed, keyed by path; the list object itself
     * identifies which open they belong to.
     */
    private final Map<String, ArrayList<Reader>> pending = new HashMap<>();
    // At most two files stay open; evicted ones are closed.
    private final LruCache<String, RandomAccessFile>
        files = new LruCache<String, RandomAccessFile>(2) {
        @Override
        protected void entryRemoved(boolean evicted, String key,
                                    RandomAccessFile oldValue,
                                    RandomAccessFile newValue) {
            // Runs on eviction, remove() and replacement alike, so every file leaving the cache is
            // closed.
            closeFile(oldValue);
        }
    };
    private boolean closed;

    ChatVideoFiles(Source source) {
        this.source = source;
    }

    void read(String rel, Reader reader) {
        // After close() the reader is dropped without being called.
        if (closed) return;
        // A hit also marks the entry as most recently used.
        RandomAccessFile cached = files.get(rel);
        if (cached != null) {
            // Delivered synchronously, before read() returns.
            deliver(reader, cached, null);
            return;
        }
        ArrayList<Reader> waiting = pending.get(rel);
        if (waiting != null) {
            waiting.add(reader);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(reader);
        pending.put(rel, waiting);
        ArrayList<Reader> opening = waiting;
        source.open(rel, (opened, error) -> {
            // Identity rather than presence: after forget() and a new read() for the same path,
            // the newer list is left for the newer open.
            ArrayList<Reader> readers = pending.get(rel) == opening ? pending.remove(rel) : null;
            // The entry is missing, or belongs to a newer open, if forget() or close() ran while
            // this open was in flight. The late file is closed and its waiters are not called.
            if (closed || readers == null) {
                closeFile(opened);
                return;
            }
            // A null file is not cached, so each waiter gets a null descriptor with the source's
            // error and a later read() opens again.
            if (opened != null) files.put(rel, opened);
            for (Reader pendingReader : readers) {
                deliver(pendingReader, opened, error);
            }
        });
    }

    private static void deliver(Reader reader, RandomAccessFile opened,
                                FamilyApi.Failure error) {
        try {
            // The descriptor still belongs to the cached file and becomes invalid once that file
            // is evicted, forgotten or closed.
            reader.read(opened == null ? null : opened.getFD(), error);
        } catch (IOException ignored) {
            // A getFD() failure is reported as no file and no error.
            reader.read(null, null);
        }
    }

    void poster(String rel, int max, Poster poster) {
        read(rel, (file, error) -> {
            if (file == null || error != null) {
                poster.show(null, "", error);
                return;
            }
            final ParcelFileDescriptor duplicate;
            try {
                // The duplicate keeps its own descriptor, so decoding on another thread still
                // works if the cache closes the original meanwhile.
                duplicate = ParcelFileDescriptor.dup(file);
            } catch (IOException ignored) {
                poster.show(null, "", null);
                return;
            }
            DECODER.execute(() -> {
                Bitmap image = null;
                String duration = "";
                // try-with-resources closes the duplicate on every way out of the decode.
                try (duplicate) {
                    // Decoding uses a duplicate so the cached file stays open.
                    MediaMetadataRetriever metadata =
                        new MediaMetadataRetriever();
                    try {
                        metadata.setDataSource(duplicate.getFileDescriptor());
                        long milliseconds =
                            number(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (milliseconds > 0) {
                            // Rounds up to whole seconds: 61,001 ms gives 62 s, shown as 1:02;
                            // minutes are not wrapped into hours, so 3,600 s reads 60:00.
                            long seconds = (milliseconds + 999) / 1000;
                            duration = String.format(Locale.ROOT, "%d:%02d",
                                seconds / 60, seconds % 60);
                        }
                        // From API 27 the platform scales the frame to fit within max by max,
                        // keeping its aspect ratio.
                        if (Build.VERSION.SDK_INT
                            >= Build.VERSION_CODES.O_MR1) {
                            image = metadata.getScaledFrameAtTime(0,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                max, max);
                        } else {
                            long width = number(metadata,
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                            long height = number(metadata,
                                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                            // Older releases decode a full-size frame, so only videos of at most
                            // 8,400,000 pixels are tried, checked by division; 3840x2160
                            // (8,294,400) passes, while 4096x2160 (8,847,360) gets no poster but
                            // keeps its duration.
                            if (width > 0 && height > 0
                                && width <= 8_400_000L / height) {
                                image = metadata.getFrameAtTime(0,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                if (image != null
                                    && Math.max(image.getWidth(),
                                    image.getHeight()) > max) {
                                    // Scales the longer side to max: 1920x1080 with max 320 gives
                                    // a scale of 1/6 and 320x180, and each side stays at least 1
                                    // pixel.
                                    float scale = max / (float) Math.max(
                                        image.getWidth(), image.getHeight());
                                    Bitmap scaled = Bitmap.createScaledBitmap(
                                        image,
                                        Math.max(1, Math.round(image.getWidth()
                                            * scale)),
                                        Math.max(1, Math.round(
                                            image.getHeight() * scale)),
                                        true);
                                    // createScaledBitmap can return the same bitmap, which must
                                    // then not be recycled.
                                    if (scaled != image) image.recycle();
                                    image = scaled;
                                }
                            }
                        }
                    } finally {
                        metadata.release();
                    }
                } catch (IOException | RuntimeException ignored) {
                }
                // A decode failure still shows whatever was obtained, such as a duration without
                // an image, and never reports an error.
                final Bitmap finalImage = image;
                final String finalDuration = duration;
                MAIN.post(() -> {
                    if (!closed) poster.show(finalImage, finalDuration, null);
                });
            });
        });
    }

    private static long number(MediaMetadataRetriever metadata, int key) {
        String value = metadata.extractMetadata(key);
        // Missing or non-numeric metadata reads as 0, which yields an empty duration or, before
        // API 27, no frame.
        if (value == null) return 0;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    void forget(String rel) {
        // Waiters are dropped, so the open already in flight closes its file when it lands; the
        // cached file is closed through entryRemoved.
        pending.remove(rel);
        files.remove(rel);
    }

    void close() {
        // evictAll() closes each cached file through entryRemoved.
        closed = true;
        pending.clear();
        files.evictAll();
    }

    private static void closeFile(RandomAccessFile file) {
        if (file == null) return;
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
