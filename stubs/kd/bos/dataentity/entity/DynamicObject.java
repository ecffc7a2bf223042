// Stand-in for the host platform's data record: the values of one entity row by field name.
package kd.bos.dataentity.entity;

import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object value = values.get(field);
        return null == value ? null : String.valueOf(value);
    }
}
