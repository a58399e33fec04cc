/* Stand-in for the host platform: a page's cache of strings. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> map);

    void remove(String key);

    Map<String, String> getAll();
}
