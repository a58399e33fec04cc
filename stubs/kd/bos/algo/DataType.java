/* Stand-in for the host platform: the data type of a data set's field. */
package kd.bos.algo;

public class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
