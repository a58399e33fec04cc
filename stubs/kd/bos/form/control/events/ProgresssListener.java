/* Stand-in for the host platform: listener of a progress bar's ticks (the host's own spelling). */
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent e);
}
