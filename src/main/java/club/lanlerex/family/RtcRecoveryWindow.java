package club.lanlerex.family;

import java.util.function.Consumer;

/**
 * Bounds the uncertain interval between an RTC interruption and its replacement signal.
 */
final class RtcRecoveryWindow {
    private final Consumer<Runnable> schedule;
    private final Consumer<Runnable> cancel;
    private final Runnable timeout;
    private Runnable deadline;

    RtcRecoveryWindow(Consumer<Runnable> schedule, Consumer<Runnable> cancel, Runnable timeout) {
        this.schedule = schedule;
        this.cancel = cancel;
        this.timeout = timeout;
    }

    boolean pending() {
        return deadline != null;
    }

    /** Starts the recovery deadline unless one is already pending. */
    void interrupt() {
        // Repeated interruptions keep the first deadline and do not extend it.
        if (pending()) {
            return;
        }
        Runnable scheduled = new Runnable() {
            @Override
            public void run() {
                // A stale callback left over after clear or a newer interrupt does nothing.
                if (deadline != this) {
                    return;
                }
                // Cleared before timeout runs, so the handler can open a new window.
                deadline = null;
                timeout.run();
            }
        };
        deadline = scheduled;
        schedule.accept(scheduled);
    }

    /** Cancels the pending window without reporting failure. */
    void clear() {
        Runnable scheduled = deadline;
        if (scheduled == null) {
            return;
        }
        cancel.accept(scheduled);
        deadline = null;
    }
}
