/*
 * Part of the platform stand-in (no platform class): the micro-service registry read from the
 * class-path files META-INF/kd-mservices.properties, and the call by method name and arguments.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

public final class Services {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Object invoke(String key, String methodName, Object... args) {
        Object service = INSTANCES.computeIfAbsent(key, Services::create);
        Object[] actual = args == null ? new Object[0] : args;
        Method method = find(service.getClass(), methodName, actual);
        try {
            return method.invoke(service, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object create(String key) {
        String className = properties("META-INF/kd-mservices.properties").getProperty(key);
        if (className == null) {
            throw new IllegalArgumentException("no micro-service registered as " + key);
        }
        try {
            Class<?> type = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader());
            try {
                Method getInstance = type.getMethod("getInstance");
                if (Modifier.isStatic(getInstance.getModifiers())) {
                    return getInstance.invoke(null);
                }
            } catch (NoSuchMethodException e) {
                // no singleton: a new instance
            }
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** the properties of every class-path file of that name */
    public static Properties properties(String resource) {
        Properties all = new Properties();
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources(resource);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    all.load(in);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return all;
    }

    private static Method find(Class<?> type, String methodName, Object[] args) {
        Method found = null;
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName) && fits(method.getParameterTypes(), args)
                && (found == null || moreSpecific(method, found))) {
                found = method;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " fitting arguments on " + type.getName());
        }
        return found;
    }

    private static boolean fits(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null ? params[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), params[i], true)) {
                return false;
            }
        }
        return true;
    }

    private static boolean moreSpecific(Method a, Method b) {
        Class<?>[] pa = a.getParameterTypes();
        Class<?>[] pb = b.getParameterTypes();
        for (int i = 0; i < pa.length; i++) {
            if (!ClassUtils.isAssignable(pa[i], pb[i], true)) {
                return false;
            }
        }
        return true;
    }

    private Services() {
    }
}
