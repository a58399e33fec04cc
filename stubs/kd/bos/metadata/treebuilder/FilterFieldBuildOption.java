/* Stand-in for the host platform: options for building an entity's filter columns or property tree. */
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {

    private boolean compatibleProductMode;

    public void setCompatibleProductMode(boolean compatibleProductMode) {
        this.compatibleProductMode = compatibleProductMode;
    }
}
