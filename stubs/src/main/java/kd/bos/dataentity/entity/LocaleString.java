// Stand-in for the host platform's LocaleString: a text with one value per language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /**
     * Always tries zh_CN first; the platform uses the current request's language.
     */
    public String getLocaleValue() {
        String value = get(DEFAULT_LANG);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(DEFAULT_LANG, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
