/*
 * Tests DuplicateSubmitTransferValidator on a form of six from and to fields plus status, built by
 * submit with status as the validated field and no properties. The from and to values differ only
 * in letter case, so the project_to argument alone decides whether the two sides count as the
 * same.
 */
package id.co.valroza.kmgi.bp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joget.apps.form.model.FormData;
import org.junit.Test;

import stubs.Platform;

public class DuplicateSubmitTransferValidatorTest {

    /**
     * JUnit 4 creates a new instance for each test, so errors from one test never reach another.
     */
    private final FormData data = new FormData();

    private boolean submit(String status, String projectTo) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("cost_center_from", "CC-01");
        fields.put("budget_code_from", "BC-01");
        fields.put("project_from", "PRJ-A");
        fields.put("cost_center_to", "cc-01");
        fields.put("budget_code_to", "bc-01");
        fields.put("project_to", projectTo);
        fields.put("status", status);
        return Platform.validate(new DuplicateSubmitTransferValidator(), "status", Collections.emptyMap(), fields, data);
    }

    @Test
    public void refusesATransferWhoseFromAndToAreTheSameInAnotherCase() {
        assertFalse(submit("Submit", "prj-a"));
        assertEquals(Collections.singletonMap("status", "Budget Plan From & To have a same value"), data.getFormErrors());
    }

    @Test
    public void acceptsATransferWithOneDifferingPair() {
        assertTrue(submit("Submit", "PRJ-B"));
        assertTrue(data.getFormErrors().isEmpty());
    }

    @Test
    public void refusesAFieldWithNoValue() {
        // An empty status is reported as missing even though the project pair differs.
        assertFalse(submit("", "PRJ-B"));
        assertEquals(Collections.singletonMap("status", "Missing required value"), data.getFormErrors());
    }
}
