/*
 * Loads chat attachments, image bytes or a playback file, for one LocalChatHistory, one job at a
 * time. A job's local copy is first checked on the shared disk thread, then read, or downloaded
 * through FamilyApi and stored in the history when it is missing or unreadable. Jobs are
 * deduplicated by path in pending and ordered in queue, with visible requests at the front and
 * prefetches at the back. Each path through a job ends in finish(), which delivers the result,
 * closes an undelivered file and starts the next job; forHistory() shares one scheduler per
 * history until cancel() retires it.
 */
package club.lanlerex.family;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ChatAttachments {
    /**
     * Disk results are posted back here before they touch the scheduler's state or any handler.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the disk work of every scheduler, including saveVoice and readLocalBlob, so
     * blob reads and writes run one after another in submission order.
     */
    private static final ExecutorService DISK =
        Executors.newSingleThreadExecutor();
    /**
     * Weak keys and weakly referenced values let a history and its scheduler be collected once
     * nothing else holds them.
     */
    private static final Map<LocalChatHistory,
        WeakReference<ChatAttachments>> SCHEDULERS = new WeakHashMap<>();
    /**
     * Status 0 is neither 404 nor 410, so a job that fails with this error is unprimed in
     * finish().
     */
    private static final FamilyApi.Failure DISK_ERROR =
        new FamilyApi.Failure(0, "本机附件暂时无法读取");

    private final FamilyApi api;
    final LocalChatHistory history;
    /**
     * Paths already prefetched; a path stays here after a success or a 404/410 so prefetch() skips
     * it, and is removed after other failures or a failed store so a later prefetch retries.
     */
    private final Set<String> primed = new HashSet<>();
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    /**
     * The queued or running job for each path, so repeated requests for one path share a single
     * job.
     */
    private final Map<String, Job> pending = new HashMap<>();

    // The job currently being checked, read or downloaded; null when idle.
    private Job running;
    /**
     * Once set it is never cleared; forHistory() then builds a new scheduler for the same history.
     */
    private boolean cancelled;

    private ChatAttachments(FamilyApi api, LocalChatHistory history) {
        this.api = api;
        this.history = history;
    }

    /** Returns one read scheduler per history instance. */
    static ChatAttachments forHistory(FamilyApi api, LocalChatHistory history) {
        // After cancel() the stored scheduler may still be reachable but is cancelled, so a fresh
        // one replaces it in the map.
        WeakReference<ChatAttachments> reference = SCHEDULERS.get(history);
        ChatAttachments scheduler =
            reference == null ? null : reference.get();
        if (scheduler != null && !scheduler.cancelled) {
            return scheduler;
        }
        scheduler = new ChatAttachments(api, history);
        SCHEDULERS.put(history, new WeakReference<>(scheduler));
        return scheduler;
    }

    /** Drops queued work; handlers are no longer called afterwards. */
    void cancel() {
        // A running job is left to complete; its finish() skips the handlers and still closes a
        // file it did not deliver.
        cancelled = true;
        queue.clear();
        pending.clear();
    }

    /** Lower priority speculative archive warming; not visible work. */
    void prefetch(String path, boolean image) {
        // primed.add returns false for a path seen before, so each path is prefetched once until
        // it is unprimed.
        if (cancelled || !primed.add(path)) return;
        enqueue(path, image, false);
        next();
    }

    void image(String path, FamilyApi.Binary handler) {
        if (cancelled) {
            // Called synchronously, before this method returns.
            handler.done(null, DISK_ERROR);
            return;
        }
        Job job = enqueue(path, true, true);
        // Several image handlers can wait on one job, and each receives the same byte array.
        job.images.add(handler);
        next();
    }

    void playback(String path, FamilyApi.Playback handler) {
        if (cancelled) {
            handler.done(null, DISK_ERROR);
            return;
        }
        Job job = enqueue(path, false, true);
        job.player = handler;
        next();
    }

    private Job enqueue(String path, boolean image, boolean immediate) {
        Job job = pending.get(path);
        if (job != null) {
            // queue.remove is false for the running job, which is no longer queued, so only a
            // waiting job moves ahead; with queue [A, B] and B a prefetch, image(B) gives [B, A].
            if (immediate && queue.remove(job)) {
                queue.addFirst(job);
            }
            return job;
        }
        // The image flag is fixed by the first request for the path.
        job = new Job(path, image);
        pending.put(path, job);
        if (immediate) {
            queue.addFirst(job);
        } else {
            queue.addLast(job);
        }
        return job;
    }

    private void next() {
        // Only one job runs at a time; finish() clears running and calls back into next().
        if (cancelled || running != null) return;
        Job job = queue.pollFirst();
        running = job;
        // An empty queue leaves running null, so the next request starts work again.
        if (job == null) return;

        // Existence checks stay off the main thread.
        DISK.execute(() -> {
            final boolean hasBlob = history.hasBlob(job.path);
            // Deciding on the main thread lets a cancel() made during the check take effect.
            MAIN.post(() -> {
                if (cancelled) {
                    finish(job, null, null, DISK_ERROR);
                } else if (!hasBlob) {
                    download(job);
                } else if (job.images.isEmpty() && job.player == null) {
                    // A prefetch with no handlers only needs the blob to exist, so nothing is
                    // read.
                    finish(job, null, null, null);
                } else {
                    readLocal(job);
                }
            });
        });
    }

    private void readLocal(Job job) {
        // Local reads stay off the main thread.
        DISK.execute(() -> {
            byte[] bytes = null;
            RandomAccessFile file = null;
            try {
                if (job.image) {
                    bytes = history.readBlob(job.path);
                } else {
                    file = history.openFile(job.path);
                }
            } catch (IOException ignored) {
            }
            final byte[] image = bytes;
            final RandomAccessFile playback = file;
            MAIN.post(() -> {
                // A failed or empty local read falls back to a download; after cancel() the result
                // goes to finish(), which closes the file instead of delivering it.
                if (image != null || playback != null || cancelled) {
                    finish(job, image, playback, null);
                } else {
                    download(job);
                }
            });
        });
    }

    private void download(Job job) {
        if (job.image) {
            api.bytes(job.path, (bytes, error) -> {
                // A null body or a cancel also ends here, so error can be null and handlers then
                // receive null data with no failure.
                if (error != null || bytes == null || cancelled) {
                    finish(job, null, null, error);
                    return;
                }
                DISK.execute(() -> {
                    boolean stored = false;
                    try {
                        history.putBlob(job.path, bytes);
                        stored = true;
                    } catch (IOException ignored) {
                    }
                    final boolean ok = stored;
                    MAIN.post(() -> {
                        // A failed store still delivers the downloaded bytes but unprimes the
                        // path, so a later prefetch downloads it again.
                        if (!ok) primed.remove(job.path);
                        finish(job, bytes, null, null);
                    });
                });
            });
            return;
        }
        api.playbackFile(job.path, (file, error) -> {
            if (error != null || file == null || cancelled) {
                // Passing the file lets finish() close a file that was opened but is not
                // delivered, as after cancel().
                finish(job, null, file, error);
                return;
            }
            DISK.execute(() -> {
                boolean stored = false;
                try {
                    history.putFile(job.path, file);
                    stored = true;
                } catch (IOException ignored) {
                }
                final boolean ok = stored;
                MAIN.post(() -> {
                    if (!ok) primed.remove(job.path);
                    finish(job, null, file, null);
                });
            });
        });
    }

    private void finish(Job job, byte[] image, RandomAccessFile file,
                        FamilyApi.Failure error) {
        // Removing first lets a later request for this path start a new job.
        pending.remove(job.path);
        // Missing objects (404/410) stay primed so they are not fetched again.
        int status = error == null ? 0 : error.status;
        if (error != null && status != 404 && status != 410) {
            primed.remove(job.path);
        }
        // Cleared before handlers run, so a request made from a handler starts at once.
        running = null;
        if (!cancelled) {
            for (FamilyApi.Binary handler : job.images) {
                handler.done(image, error);
            }
            if (job.player != null) {
                job.player.done(file, error);
                // The file now belongs to the player and is not closed below.
                file = null;
            }
        }
        if (file != null) {
            try {
                // The file was never handed to a player.
                file.close();
            } catch (IOException ignored) {
            }
        }
        // Advances the queue whether the job succeeded or failed.
        next();
    }

    /** Stores a voice recording; runs the callback on failure. */
    static void saveVoice(LocalChatHistory history, String path, byte[] bytes,
                          Runnable failed) {
        // Runs on the shared disk thread but outside the job queue and regardless of cancel();
        // success is silent.
        DISK.execute(() -> {
            try {
                history.putBlob(path, bytes);
            } catch (IOException ignored) {
                MAIN.post(failed);
            }
        });
    }

    /** One-off local read outside the queue. */
    static void readLocalBlob(LocalChatHistory history, String path,
                              FamilyApi.Binary handler) {
        // Reads without an existence check and never downloads; any IOException becomes DISK_ERROR
        // on the main thread.
        DISK.execute(() -> {
            try {
                byte[] bytes = history.readBlob(path);
                MAIN.post(() -> handler.done(bytes, null));
            } catch (IOException ignored) {
                MAIN.post(() -> handler.done(null, DISK_ERROR));
            }
        });
    }

    /**
     * One attachment request: image selects bytes versus a playback file, images collects the
     * waiting image handlers, and player holds at most one playback handler.
     */
    private static final class Job {
        final String path;
        final boolean image;
        final ArrayList<FamilyApi.Binary> images = new ArrayList<>();
        FamilyApi.Playback player;

        Job(String path, boolean image) {
            this.path = path;
            this.image = image;
        }
    }
}
