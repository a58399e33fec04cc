/* Stand-in for the host platform: the data type of a data set's field. */
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType("String");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
