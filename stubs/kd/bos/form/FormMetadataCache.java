/*
 * Stand-in for the platform's form metadata cache: no metadata here, so every form counts as bound
 * to the entity of its own id; a blank id has no configuration (null).
 */
package kd.bos.form;

import org.apache.commons.lang.StringUtils;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(formId);
        return config;
    }
}
