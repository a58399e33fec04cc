/* Stand-in for the host platform: makes data sets from inputs. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import host.data.ListDataSet;
import kd.bos.algo.input.CollectionInput;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            if (meta == null) {
                meta = in.getRowMeta();
            }
            if (in instanceof CollectionInput && ((CollectionInput) in).getRows() != null) {
                rows.addAll(((CollectionInput) in).getRows());
            }
        }
        return new ListDataSet(meta == null ? new RowMeta(new Field[0]) : meta, rows);
    }
}
