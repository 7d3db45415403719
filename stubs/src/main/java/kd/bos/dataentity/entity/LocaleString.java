/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.entity.LocaleString:
 * a text in several languages. Holds only the members this project calls.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> values = new LinkedHashMap<>();

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString ls = new LocaleString();
        ls.values.putAll(map);
        return ls;
    }

    public String getLocaleValue() {
        String value = values.get(Lang.get().toString());
        if (value == null && !values.isEmpty()) {
            value = values.values().iterator().next();
        }
        return value;
    }

    public void setLocaleValue(String value) {
        values.put(Lang.get().toString(), value);
    }

    public String get(String lang) {
        return values.get(lang);
    }

    public void put(String lang, String value) {
        values.put(lang, value);
    }

    public Map<String, String> toMap() {
        return values;
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && values.equals(((LocaleString) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
