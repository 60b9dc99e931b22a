// Stand-in for the host platform's progress bar (kd.bos): started, ticked through its listeners, stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;
    private String text;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    /** One tick of the bar as the client polls it: asks the listeners for the progress. */
    public ProgressEvent tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        percent = e.getProgress();
        if (percent >= 100) {
            // the client stops polling at 100%
            running = false;
        }
        if (e.getText() != null) {
            text = e.getText();
        }
        return e;
    }

    @Override
    public String state() {
        return (running ? "running " : "") + percent + "%" + (text == null ? "" : " " + text);
    }
}
