package se.pelrabex.mt.ui.animation;

import javax.swing.Timer;

/**
 * Runs a linear animation of an int value on the event thread.
 */
public class UIAnimation {

    /** Called on every tick; the last call gets the end value and done = true. */
    public interface Step {
        void step(int value, boolean done);
    }

    private final Step step;
    private Timer timer;

    public UIAnimation(Step step) {
        this.step = step;
    }

    /**
     * Animates from {@code from} to {@code to} over {@code durationMs}, stopping a running run.
     */
    public void start(int from, int to, int durationMs) {
        if (timer != null) {
            timer.stop();
        }
        long start = System.currentTimeMillis();
        timer = new Timer(15, e -> {
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed >= durationMs) {
                ((Timer) e.getSource()).stop();
                step.step(to, true);
            } else {
                step.step(from + (int) ((to - from) * elapsed / durationMs), false);
            }
        });
        timer.start();
    }

    public boolean isRunning() {
        return timer != null && timer.isRunning();
    }
}
