package se.pelrabex.mt.tools.concurrent;

import java.awt.EventQueue;

/**
 * Passes errors of background work to the event thread, where the uncaught exception handler
 * reports them.
 */
public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Fits {@code CompletableFuture.whenComplete}; the result is ignored.
     */
    public static void rethrowExceptionOnEDTIfNonNull(Object result, Throwable t) {
        rethrowExceptionOnEDTIfNonNull(t);
    }

    public static void rethrowExceptionOnEDTIfNonNull(Throwable t) {
        if (t != null) {
            rethrowExceptionOnEDT(t);
        }
    }

    public static void rethrowExceptionOnEDT(Throwable t) {
        EventQueue.invokeLater(() -> {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        });
    }
}
