/* Stand-in for the Joget platform: finds elements in a form's tree and reads their submitted values. */
package org.joget.apps.form.service;

import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;

public class FormUtil {

    public static Form findRootForm(Element element) {
        Form root = null;
        for (Element current = element; current != null; current = current.getParent()) {
            if (current instanceof Form) {
                root = (Form) current;
            }
        }
        return root;
    }

    public static Element findElement(String id, Element rootElement, FormData formData) {
        if (id.equals(rootElement.getId())) {
            return rootElement;
        }
        for (Element child : rootElement.getChildren()) {
            Element found = findElement(id, child, formData);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static String getElementParameterName(Element element) {
        return element.getId();
    }

    /** The element's first submitted value, or "" when it has none. */
    public static String getElementPropertyValue(Element element, FormData formData) {
        String[] values = formData.getRequestParameterValues(getElementParameterName(element));
        return values == null || values.length == 0 ? "" : values[0];
    }
}
