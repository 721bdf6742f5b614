package se.pelrabex.mt.ui.icons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.Timer;

import se.pelrabex.mt.ui.laf.UIColorScheme;

/**
 * A busy indicator: vertical bars that grow and shrink in turn while it runs, blank otherwise.
 */
public class UIBarsLoadIcon implements Icon {

    private final Dimension size;
    private final int bars;
    private final Timer timer;
    private Component[] targets = new Component[0];
    private int phase;

    public UIBarsLoadIcon(Dimension size, int bars) {
        this.size = size;
        this.bars = bars;
        timer = new Timer(60, e -> {
            phase++;
            repaintTargets();
        });
    }

    public boolean isRunning() {
        return timer.isRunning();
    }

    /**
     * Starts the animation, repainting the given components on every frame.
     */
    public void start(Component[] repaintTargets) {
        targets = repaintTargets;
        phase = 0;
        timer.start();
    }

    /**
     * Stops the animation after the delay and then calls back, also when it was not running.
     */
    public void stop(int delayMs, ActionListener callback) {
        Timer stopper = new Timer(delayMs, e -> {
            timer.stop();
            repaintTargets();
            callback.actionPerformed(e);
        });
        stopper.setRepeats(false);
        stopper.start();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        if (!timer.isRunning()) {
            return;
        }
        Graphics g2 = g.create();
        g2.setColor(UIColorScheme.PELRABEX_ORANGE_LIGHT);
        int w = size.width / (2 * bars - 1);
        for (int i = 0; i < bars; i++) {
            double level = (1 + Math.sin(phase * 0.4 - i * 0.9)) / 2;
            int h = (int) (size.height * (0.3 + 0.7 * level));
            g2.fillRect(x + 2 * i * w, y + (size.height - h) / 2, w, h);
        }
        g2.dispose();
    }

    @Override
    public int getIconWidth() {
        return size.width;
    }

    @Override
    public int getIconHeight() {
        return size.height;
    }

    private void repaintTargets() {
        for (Component c : targets) {
            c.repaint();
        }
    }
}
