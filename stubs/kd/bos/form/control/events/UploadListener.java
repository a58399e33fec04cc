/* Stand-in for the host platform: listener of a control's uploads. */
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }
}
