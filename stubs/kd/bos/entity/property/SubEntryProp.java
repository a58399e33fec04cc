/* Stand-in for the host platform: a sub-entry (rows under an entry row). */
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
