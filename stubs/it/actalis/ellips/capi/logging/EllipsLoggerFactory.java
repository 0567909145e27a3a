/*
 * Stand-in for the crypto library's logger factory. Each logger hands every call on to slf4j and
 * appends the messages of level INFO and above (DEBUG too when slf4j enables it) to its log file:
 * <appConfiguration.logFolder>/<appConfiguration.logFile> from the system properties, by default
 * capi.log in the JVM's temporary folder.
 */
package it.actalis.ellips.capi.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class EllipsLoggerFactory {

    private static final Set<String> LEVELS = Set.of("trace", "debug", "info", "warn", "error");

    private static final Map<String, EllipsLogger> LOGGERS = new ConcurrentHashMap<>();

    public static EllipsLogger getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, EllipsLoggerFactory::create);
    }

    private static EllipsLogger create(String name) {
        Logger target = LoggerFactory.getLogger(name);
        File logFile = new File(System.getProperty("appConfiguration.logFolder", System.getProperty("java.io.tmpdir")),
                System.getProperty("appConfiguration.logFile", name + ".log"));
        return (EllipsLogger) Proxy.newProxyInstance(EllipsLogger.class.getClassLoader(),
                new Class<?>[] {EllipsLogger.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getLogFile")) {
                        return logFile;
                    }
                    if (LEVELS.contains(method.getName()) && args != null && args[0] instanceof String) {
                        append(target, logFile, method.getName(), args);
                    }
                    try {
                        Method m = Logger.class.getMethod(method.getName(), method.getParameterTypes());
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    } catch (NoSuchMethodException e) {
                        return method.invoke(target, args);
                    }
                });
    }

    private static synchronized void append(Logger target, File logFile, String level, Object[] args) {
        boolean enabled = level.equals("trace") ? target.isTraceEnabled() : level.equals("debug") ? target.isDebugEnabled() : true;
        if (!enabled) {
            return;
        }
        Throwable thrown = null;
        String text;
        if (args.length == 1) {
            text = (String) args[0];
        } else if (args.length == 2 && args[1] instanceof Throwable) {
            text = (String) args[0];
            thrown = (Throwable) args[1];
        } else {
            Object[] params = args.length == 2 && args[1] instanceof Object[] ? (Object[]) args[1]
                    : java.util.Arrays.copyOfRange(args, 1, args.length);
            org.slf4j.helpers.FormattingTuple tuple = MessageFormatter.arrayFormat((String) args[0], params);
            text = tuple.getMessage();
            thrown = tuple.getThrowable();
        }
        logFile.getAbsoluteFile().getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(LocalDateTime.now() + " " + level.toUpperCase() + " " + text);
            if (thrown != null) {
                thrown.printStackTrace(out);
            }
        } catch (IOException e) {
            target.warn("Cannot write the log file " + logFile, e);
        }
    }
}
