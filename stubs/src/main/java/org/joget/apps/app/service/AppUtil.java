/* Stand-in for the Joget platform: the platform's Spring application context and its plug-ins' resources. */
package org.joget.apps.app.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.springframework.context.ApplicationContext;

public class AppUtil {

    private static ApplicationContext applicationContext;

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static String readPluginResource(String className, String path) {
        return readPluginResource(className, path, null, false, null);
    }

    /**
     * Reads a resource from the bundle of the plug-in class that calls this, fills in the arguments, if any,
     * and joins its lines when oneLine is set. The stand-in has no message bundles: messagesPath is unused.
     */
    public static String readPluginResource(String className, String path, Object[] arguments, boolean oneLine, String messagesPath) {
        Class<?> plugin = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(type -> type.getName().equals(className)).findFirst())
                .orElseThrow(() -> new IllegalArgumentException(className + " is not the calling plug-in"));
        try (InputStream in = plugin.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (arguments != null) {
                text = MessageFormat.format(text, arguments);
            }
            return oneLine ? text.replaceAll("\\s*[\\r\\n]+\\s*", " ") : text;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
