package se.pelrabex.extensions.ui;

/**
 * An action the shell offers, looked up by its id.
 */
public interface ShellAction {

    boolean isRunnable();

    void run();
}
