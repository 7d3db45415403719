/*
 * Stand-in for the Cosmic platform class kd.bos.dataentity.entity.OrmLocaleValue:
 * the stored value of a multi-language text field. Holds only the members this project calls.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }
}
