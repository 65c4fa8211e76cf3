/*
 * Loads the built plug-in jar, named by the bundle.jar system property, into the Felix framework
 * that Platform starts. It then checks the two services the bundle registers, runs the budget
 * validator once against the database, and checks that stopping the bundle withdraws every
 * service.
 */
package id.co.valroza.kmgi.bp.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.junit.Test;
import org.osgi.framework.Bundle;

import stubs.Platform;

public class ActivatorIT {

    @Test
    public void theStartedBundleRegistersBothValidatorsAndTakesThemBackOnStop() throws Exception {
        Bundle bundle = Platform.start(new File(System.getProperty("bundle.jar")));
        // Keyed by class name, so two services reporting one name would collapse and fail the size
        // check.
        Map<String, FormValidator> validators = new TreeMap<>();
        for (FormValidator validator : Platform.validators(bundle)) {
            validators.put(validator.getClassName(), validator);
        }
        FormValidator budget = validators.get(BudgetValidatorPermission.class.getName());
        FormValidator transfer = validators.get(DuplicateSubmitTransferValidator.class.getName());
        assertEquals(2, validators.size());
        // the classes come from the bundle, not from this test's class path
        assertTrue(budget.getClass() != BudgetValidatorPermission.class);
        String options = budget.getPropertyOptions();
        assertTrue(options, options.contains("\"id\"") && options.contains("\"company\"") && options.contains("\"nominal\""));
        assertTrue(transfer.getPropertyOptions().contains("\"properties\""));

        // the bundle's imports of the platform, Spring and JDBC resolve when the budget is read
        Platform.setUpDataSource();
        FormData data = new FormData();
        // Only the nominal property is set, so the company and budget id properties read as empty
        // strings here.
        assertTrue(Platform.validate(budget, "amount", Map.of("nominal", "amount"), Map.of("amount", "1"), data));

        bundle.stop();
        // OSGi gives null rather than an empty array when a bundle has no registered services.
        assertNull(bundle.getRegisteredServices());
    }
}
