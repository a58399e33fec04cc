/* Stand-in for the host platform: listener of hyperlink clicks. */
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
