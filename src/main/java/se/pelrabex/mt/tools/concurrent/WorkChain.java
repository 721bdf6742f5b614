package se.pelrabex.mt.tools.concurrent;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A chain of steps that {@link #done()} runs in order on one background thread. {@code make} and
 * {@code thenMake} steps run on that thread; {@code send} steps run on the event thread, and the
 * chain waits for each of them. After a failed step the later {@code make}/{@code thenMake} steps
 * and one-argument {@code send} steps are skipped; two-argument {@code send} steps get the error.
 *
 * @param <T> the type of the value the last step made
 */
public final class WorkChain<T> {

    private static final Logger LOG = Logger.getLogger(WorkChain.class.getName());

    /** A {@code make} step that returns a Runnable. */
    public interface RunnableCallable extends Callable<Runnable> {
    }

    /** A step that makes a new value from the previous one. */
    public interface Step<T, R> {
        R apply(T value) throws Exception;
    }

    private interface Link {
        void run(State state) throws Exception;
    }

    private static final class State {
        Object value;
        Throwable error;
        boolean errorSeen;
    }

    private final List<Link> links;

    private WorkChain(List<Link> links) {
        this.links = links;
    }

    public static WorkChain<Void> start() {
        return new WorkChain<>(new ArrayList<>());
    }

    public <R> WorkChain<R> make(Callable<R> callable) {
        return add(s -> {
            if (s.error == null) {
                s.value = callable.call();
            }
        }, false);
    }

    public WorkChain<Runnable> make(RunnableCallable callable) {
        return make((Callable<Runnable>) callable);
    }

    @SuppressWarnings("unchecked")
    public <R> WorkChain<R> thenMake(Step<T, R> step) {
        return add(s -> {
            if (s.error == null) {
                s.value = step.apply((T) s.value);
            }
        }, false);
    }

    /**
     * Hands the value to the callback on the event thread, only when no step failed.
     */
    @SuppressWarnings("unchecked")
    public WorkChain<T> send(Consumer<T> callback) {
        return add(s -> {
            if (s.error == null) {
                callback.accept((T) s.value);
            }
        }, true);
    }

    /**
     * Hands the value, or null and the error, to the callback on the event thread.
     */
    @SuppressWarnings("unchecked")
    public WorkChain<T> send(BiConsumer<T, Optional<Throwable>> callback) {
        return add(s -> {
            s.errorSeen |= s.error != null;
            callback.accept(s.error == null ? (T) s.value : null, Optional.ofNullable(s.error));
        }, true);
    }

    /**
     * Starts running the steps on a background daemon thread.
     */
    public void done() {
        List<Link> steps = new ArrayList<>(links);
        Thread thread = new Thread(() -> run(steps), "WorkChain");
        thread.setDaemon(true);
        thread.start();
    }

    private <R> WorkChain<R> add(Link link, boolean onEDT) {
        links.add(onEDT ? s -> onEDT(link, s) : link);
        return new WorkChain<>(links);
    }

    private static void onEDT(Link link, State state) throws InterruptedException, SendFailure {
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    link.run(state);
                } catch (Exception e) {
                    throw new SendFailure(e);
                }
            });
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw new SendFailure(cause instanceof SendFailure ? cause.getCause() : cause);
        }
    }

    private static void run(List<Link> steps) {
        State state = new State();
        for (Link link : steps) {
            try {
                link.run(state);
            } catch (SendFailure e) {
                Exceptions.rethrowExceptionOnEDT(e.getCause());
                return;
            } catch (Throwable e) {
                state.value = null;
                state.error = e;
            }
        }
        if (state.error != null && !state.errorSeen) {
            LOG.log(Level.WARNING, "Background work failed", state.error);
        }
    }

    /** A callback on the event thread threw; the chain stops. */
    private static final class SendFailure extends RuntimeException {
        SendFailure(Throwable cause) {
            super(cause);
        }
    }
}
