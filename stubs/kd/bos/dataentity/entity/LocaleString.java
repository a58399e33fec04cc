/* Stand-in for the host platform: a text in several languages; the current language's text first. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    static String currentLang() {
        try {
            return RequestContext.get().getLang().name();
        } catch (RuntimeException e) {
            return DEFAULT_LANG;
        }
    }

    public String getLocaleValue() {
        String v = get(currentLang());
        if (v == null) {
            v = get(DEFAULT_LANG);
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    public String getDefaultItem() {
        String v = get(DEFAULT_LANG);
        return v == null ? getLocaleValue() : v;
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
