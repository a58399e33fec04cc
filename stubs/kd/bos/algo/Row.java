/* Stand-in for the host platform: a row of a data set. */
package kd.bos.algo;

public interface Row {

    Object get(String field);

    String getString(String field);
}
