/* Stand-in for the host platform: an input of an algorithm (rows with their meta). */
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();
}
