/* Stand-in for the host platform: a progress bar; while started the host ticks its progress listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean started;
    private int percent;

    public ProgressBar() {
    }

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Host side: one tick; listeners set the progress on the event, which becomes the percent. */
    public void fireProgress() {
        int before = percent;
        ProgressEvent evt = new ProgressEvent(this, before);
        for (ProgresssListener listener : new ArrayList<>(progressListeners)) {
            listener.onProgress(evt);
        }
        if (evt.getProgress() != before) {
            percent = evt.getProgress();
        }
    }
}
