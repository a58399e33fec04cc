/* Stand-in for the host platform: listener of grid cell packing. */
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
