/*
 * Registers one BudgetValidatorPermission and one DuplicateSubmitTransferValidator as OSGi
 * services when the bundle starts, each under its own class name with no service properties. It
 * keeps their registrations so that stopping the bundle can unregister them.
 */
package id.co.valroza.kmgi.bp.plugin;

import java.util.ArrayList;
import java.util.Collection;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    protected Collection<ServiceRegistration<?>> registrationList;

    public void start(BundleContext context) {
        registrationList = new ArrayList<ServiceRegistration<?>>();

        registrationList.add(context.registerService(BudgetValidatorPermission.class.getName(), new BudgetValidatorPermission(), null));
        registrationList.add(context.registerService(DuplicateSubmitTransferValidator.class.getName(), new DuplicateSubmitTransferValidator(), null));
    }

    public void stop(BundleContext context) {
        // Walks the registrations that start recorded, so stop relies on start having run first.
        for (ServiceRegistration<?> registration : registrationList) {
            registration.unregister();
        }
    }
}
