/*
 * Pairs a class with a map from names to Method objects, which starts empty.
 */
package com.ck.ysjx;

import java.lang.reflect.Method;
import java.util.HashMap;

class ClassInfo {
    public Class cls;
    public HashMap<String,Method> methods;
    public ClassInfo(Class cls) {
        this.cls = cls;
        methods = new HashMap<>();
    }
}
