/* Stand-in for the Joget platform: a form submission, its submitted values and its form errors. */
package org.joget.apps.form.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormData {

    private final Map<String, String[]> requestParameters = new HashMap<>();

    private final Map<String, String> formErrors = new LinkedHashMap<>();

    public void addRequestParameterValues(String name, String[] values) {
        requestParameters.put(name, values);
    }

    public String[] getRequestParameterValues(String name) {
        return requestParameters.get(name);
    }

    public void addFormError(String id, String error) {
        formErrors.put(id, error);
    }

    public Map<String, String> getFormErrors() {
        return formErrors;
    }
}
