/*
 * Stand-in for the Joget platform's part: starts Apache Felix with the stand-in's packages exported,
 * installs and starts the plug-in bundle, lists the validators that it registers, then builds a form
 * from the command line, validates it and prints the result and every form error.
 *
 * Usage: Platform BUNDLE.jar [VALIDATOR-CLASS VALIDATED-FIELD [PROPERTY=VALUE ...] [-- FIELD=VALUE ...]]
 * Settings (system properties) for the setupDataSource bean: db.url, db.user, db.password.
 */
package stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.felix.framework.FrameworkFactory;
import org.joget.apps.app.service.AppUtil;
import org.joget.apps.form.model.Element;
import org.joget.apps.form.model.Form;
import org.joget.apps.form.model.FormData;
import org.joget.apps.form.model.FormValidator;
import org.joget.apps.form.service.FormUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.support.GenericApplicationContext;

public class Platform {

    private static final String EXPORTED_PACKAGES = "org.joget.apps.app.service,org.joget.apps.form.model,"
            + "org.joget.apps.form.service,org.joget.commons.util,org.springframework.context";

    /** Starts Felix, then installs and starts the bundle. */
    public static Bundle start(File bundleJar) throws Exception {
        Map<String, String> config = new LinkedHashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTED_PACKAGES);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        Bundle bundle = framework.getBundleContext().installBundle(bundleJar.toURI().toString());
        bundle.start();
        return bundle;
    }

    /** The validators that the bundle has registered as services. */
    public static List<FormValidator> validators(Bundle bundle) {
        List<FormValidator> validators = new ArrayList<>();
        for (ServiceReference<?> reference : bundle.getRegisteredServices()) {
            Object service = bundle.getBundleContext().getService(reference);
            if (service instanceof FormValidator) {
                validators.add((FormValidator) service);
            }
        }
        return validators;
    }

    /** Puts the setupDataSource bean, PostgreSQL on this machine unless the settings say otherwise, into the application context. */
    public static DataSource setUpDataSource() {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("db.url", "jdbc:postgresql://localhost:5432/postgres"));
        dataSource.setUser(System.getProperty("db.user", "postgres"));
        dataSource.setPassword(System.getProperty("db.password", ""));
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("setupDataSource", DataSource.class, () -> dataSource);
        context.refresh();
        AppUtil.setApplicationContext(context);
        return dataSource;
    }

    /** Builds a form of the submitted fields and the validated field, and validates that field's submitted values. */
    public static boolean validate(FormValidator validator, String field, Map<String, String> properties,
            Map<String, String> submitted, FormData data) {
        properties.forEach(validator::setProperty);
        Set<String> fields = new LinkedHashSet<>(submitted.keySet());
        fields.add(field);
        Form form = new Form("form");
        for (String id : fields) {
            form.addChild(new Element(id));
        }
        submitted.forEach((id, value) -> data.addRequestParameterValues(id, new String[] {value}));
        String[] values = data.getRequestParameterValues(field);
        return validator.validate(FormUtil.findElement(field, form, data), data, values == null ? new String[0] : values);
    }

    public static void main(String[] args) throws Exception {
        Bundle bundle = start(new File(args[0]));
        try {
            run(bundle, args);
        } finally {
            Framework framework = (Framework) bundle.getBundleContext().getBundle(0);
            framework.stop();
            framework.waitForStop(0);
        }
    }

    private static void run(Bundle bundle, String[] args) {
        FormValidator chosen = null;
        for (FormValidator validator : validators(bundle)) {
            System.out.println(validator.getClassName() + "\n  name: " + validator.getName() + "\n  version: "
                    + validator.getVersion() + "\n  label: " + validator.getLabel() + "\n  description: "
                    + validator.getDescription() + "\n  element decoration: " + validator.getElementDecoration()
                    + "\n  property options: " + validator.getPropertyOptions());
            if (args.length > 2 && validator.getClassName().equals(args[1])) {
                chosen = validator;
            }
        }
        if (chosen != null) {
            Map<String, String> properties = new LinkedHashMap<>();
            Map<String, String> submitted = new LinkedHashMap<>();
            Map<String, String> target = properties;
            for (int i = 3; i < args.length; i++) {
                if ("--".equals(args[i])) {
                    target = submitted;
                } else {
                    int equals = args[i].indexOf('=');
                    target.put(args[i].substring(0, equals), args[i].substring(equals + 1));
                }
            }
            setUpDataSource();
            FormData data = new FormData();
            System.out.println("validate " + args[1] + " on " + args[2] + ": "
                    + validate(chosen, args[2], properties, submitted, data));
            data.getFormErrors().forEach((id, error) -> System.out.println("form error on " + id + ": " + error));
        } else if (args.length > 2) {
            System.out.println("no registered validator " + args[1]);
        }
    }
}
