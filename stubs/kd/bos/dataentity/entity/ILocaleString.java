/* Stand-in for the host platform: a text in several languages (language name -> text). */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);
}
