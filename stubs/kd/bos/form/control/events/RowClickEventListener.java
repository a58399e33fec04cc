/* Stand-in for the host platform: listener of grid row clicks. */
package kd.bos.form.control.events;

public interface RowClickEventListener {

    default void entryRowClick(RowClickEvent evt) {
    }
}
