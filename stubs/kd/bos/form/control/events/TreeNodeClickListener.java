/* Stand-in for the host platform: listener of tree node clicks. */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
