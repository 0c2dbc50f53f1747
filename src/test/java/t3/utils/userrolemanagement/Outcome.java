package t3.utils.userrolemanagement;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Display;

import com.google.common.base.Function;

import t3.utils.docsview.AsyncUiExecutor;

/** What a controller call reported through its success or failure callback. */
final class Outcome {
    /** Runs the callbacks on the controller's worker thread. */
    static final AsyncUiExecutor DIRECT = Runnable::run;

    /**
     * Holds {success flag, value}; only the first callback to complete it counts.
     */
    private final CompletableFuture<Object[]> result = new CompletableFuture<>();

    <T> Function<T, Object> ok() {
        // Returns the boolean from complete; callers ignore it.
        return value -> result.complete(new Object[] {true, value});
    }

    <T> Function<T, Object> fail() {
        return value -> result.complete(new Object[] {false, value});
    }

    /** Runs a call and returns what its success callback got. */
    static Object of(Consumer<Outcome> call) throws Exception {
        Outcome outcome = new Outcome();
        call.accept(outcome);
        return outcome.get(true, null);
    }

    /** Runs a call and returns what its failure callback got. */
    static Object failureOf(Consumer<Outcome> call) throws Exception {
        Outcome outcome = new Outcome();
        call.accept(outcome);
        return outcome.get(false, null);
    }

    /** Waits, running the display's events when given one, for the callback expected. */
    Object get(boolean success, Display display) throws Exception {
        if (display != null) {
            // On timeout the opposite flag is reported, so the check below throws with "timed out"
            // as the value.
            display.timerExec(20000, () -> result.complete(new Object[] {!success, "timed out"}));
            // Callbacks posted to the display run only while this loop dispatches events.
            while (!result.isDone()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        // With a display the result is already in; without one, this bound is the only timeout.
        Object[] reported = result.get(20, TimeUnit.SECONDS);
        // The flag is a Boolean, compared with the boxed expected value.
        if (!reported[0].equals(success)) {
            throw new AssertionError((success ? "failed: " : "succeeded: ") + reported[1]);
        }
        return reported[1];
    }
}
