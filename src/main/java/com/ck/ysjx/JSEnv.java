/*
 * Holds the bridge's shared state in static maps: named values such as the activity, module
 * classes the page calls by name, and live module objects keyed by an int id. A page call needs
 * setClass first, then newInstance for an id, then call with that id for instance methods, and
 * removeObject to drop it. Static methods ignore the id. The class lock guards every map. call
 * takes the lock only for its lookups and invokes outside it, so a long module method does not
 * hold up other calls.
 */
package com.ck.ysjx;

import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

public class JSEnv {
    private static HashMap<String,Object> env = new HashMap<>();
    private static HashMap<String,ClassInfo> classes = new HashMap<>();
    private static HashMap<Integer,Object> objects = new HashMap<>();
    private static int lastObjId = 0;

    public static synchronized void setEnv(String name, Object value) {
        env.put(name, value);
    }

    public static synchronized Object getEnv(String name) {
        return env.get(name);
    }

    public static synchronized void setClass(String name, Class cls) {
        ClassInfo info = new ClassInfo(cls);
        // Methods are keyed by name alone, so of several overloads only the one getMethods lists
        // last stays. getMethods also includes public inherited methods such as toString.
        for (Method method : cls.getMethods())
            info.methods.put(method.getName(), method);
        classes.put(name, info);
    }

    public static synchronized int newInstance(String module) throws Exception {
        // Class.newInstance needs an accessible no-argument constructor, and whatever it throws
        // goes to the caller.
        Object obj = classInfo(module).cls.newInstance();
        // Ids start at 1 and only grow, so a dropped id is never reused and 0 never names an
        // object. The tests pass 0 for static calls.
        objects.put(++lastObjId, obj);
        return lastObjId;
    }

    public static synchronized void removeObject(int objId) {
        // Removing an id that is not held does nothing.
        objects.remove(objId);
    }

    public static void call(String module, String func, int objId, Object[] args) throws Exception {
        Method method = classInfo(module).methods.get(func);
        if (method == null)
            throw new NoSuchMethodException(module + "." + func);
        Object obj = null;
        // Only instance methods need a live object. After removeObject, a call with that id fails
        // with "no MyMath object N", as BridgeTest expects.
        if (!Modifier.isStatic(method.getModifiers())) {
            synchronized (JSEnv.class) {
                obj = objects.get(objId);
            }
            if (obj == null)
                throw new IllegalArgumentException("no " + module + " object " + objId);
        }
        Class<?>[] types = method.getParameterTypes();
        // Arguments are converted in place, only up to the shorter of the two counts. A count that
        // does not fit is left for invoke, which throws IllegalArgumentException.
        for (int i = 0; i < args.length && i < types.length; i++)
            args[i] = toType(types[i], args[i]);
        try {
            method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // Unwraps the module's own exception so the caller sees its type and message. An Error
            // or null cause keeps the InvocationTargetException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static synchronized ClassInfo classInfo(String module) throws ClassNotFoundException {
        ClassInfo info = classes.get(module);
        if (info == null)
            throw new ClassNotFoundException(module);
        return info;
    }

    // JSON gives Integer, Long, Double, String, JSONObject or JSONArray: fit them to the modules' int, double and String
    private static Object toType(Class<?> type, Object arg) {
        // A JSON null reaches the method as Java null. For an int or double parameter, invoke then
        // fails.
        if (arg == JSONObject.NULL)
            return null;
        // Any JSON value becomes its text for a String parameter, for example 7 gives "7" and an
        // object gives its JSON.
        if (type == String.class)
            return arg.toString();
        // intValue truncates, so 2.9 gives 2, and a Long beyond int range wraps.
        if (type == int.class && arg instanceof Number)
            return ((Number) arg).intValue();
        if (type == double.class && arg instanceof Number)
            return ((Number) arg).doubleValue();
        // Everything else passes unchanged. A String given for an int parameter makes invoke
        // throw.
        return arg;
    }
}
