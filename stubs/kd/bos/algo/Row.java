/* Stand-in for the host platform: a row of a data set. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    String getString(int index);

    String getString(String field);

    Long getLong(String field);

    Long getLong(int index);

    Integer getInteger(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    RowMeta getRowMeta();
}
