/*
 * Stand-in for the platform's form show parameter. createFormShowParameter builds a
 * ListShowParameter (with the map's "billFormId") when the map's "type" is "list", else a plain
 * FormShowParameter. No show parameter carries a FormConfig here (getFormConfig is null), so
 * callers fall back to FormMetadataCache.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.list.ListShowParameter;

public class FormShowParameter {

    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        if ("list".equals(map.get("type"))) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId((String) map.get("billFormId"));
            return parameter;
        }
        return new FormShowParameter();
    }

    public FormConfig getFormConfig() {
        return null;
    }
}
