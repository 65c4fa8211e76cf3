/* Stand-in for the Joget platform: a form element, a node of the form's tree. */
package org.joget.apps.form.model;

import java.util.ArrayList;
import java.util.List;

public class Element {

    private final String id;

    private Element parent;

    private final List<Element> children = new ArrayList<>();

    public Element(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Element getParent() {
        return parent;
    }

    public List<Element> getChildren() {
        return children;
    }

    public void addChild(Element child) {
        child.parent = this;
        children.add(child);
    }
}
