/* Stand-in for the host platform: the user interface languages. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {

    zh_CN(Locale.SIMPLIFIED_CHINESE), zh_TW(Locale.TRADITIONAL_CHINESE), en_US(Locale.US);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The language of the current request (zh_CN when none is set). */
    public static Lang get() {
        RequestContext ctx = RequestContext.get();
        Lang lang = ctx == null ? null : ctx.getLang();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /** The language named by "zh_CN", "zh-CN", "en_US" ...; null or unknown gives the default. */
    public static Lang from(String name) {
        if (name == null || name.trim().isEmpty()) {
            return defaultLang();
        }
        String n = name.trim().replace('-', '_');
        for (Lang l : values()) {
            if (l.name().equalsIgnoreCase(n)) {
                return l;
            }
        }
        return defaultLang();
    }
}
