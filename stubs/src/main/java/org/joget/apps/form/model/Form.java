/* Stand-in for the Joget platform: a form, the root element of a form's tree. */
package org.joget.apps.form.model;

public class Form extends Element {

    public Form(String id) {
        super(id);
    }
}
