/* Stand-in for the Joget platform: the base class of a form validator plug-in, holding its properties. */
package org.joget.apps.form.model;

import java.util.HashMap;
import java.util.Map;

public abstract class FormValidator {

    private final Map<String, Object> properties = new HashMap<>();

    public abstract String getName();

    public abstract String getVersion();

    public abstract String getDescription();

    public abstract String getLabel();

    public abstract String getClassName();

    public abstract String getPropertyOptions();

    public abstract String getElementDecoration();

    public abstract boolean validate(Element element, FormData data, String[] values);

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getPropertyString(String name) {
        Object value = properties.get(name);
        return value == null ? "" : value.toString();
    }
}
