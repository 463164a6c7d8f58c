// Firebase stand-in: converts between beans and the database's plain values (String, Long,
// Double, Boolean and maps of them).
package com.google.firebase.a;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

final class Values {
    private Values() {
    }

    /** A value as the database stores it: beans through their getters, leaving out those marked f_2. */
    static Object write(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Double || value instanceof Long) {
            return value;
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Map keys become strings through String.valueOf. Firebase itself rejects maps with
        // non-string keys, which this stub does not check.
        Map<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                put(map, String.valueOf(entry.getKey()), write(entry.getValue()));
            }
        } else {
            // Only getters are read here, while Firebase also writes a bean's public fields, which
            // this stub leaves out. A List is not stored as index-keyed children as Firebase does;
            // it falls into this getter branch like any bean.
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix == 0 || name.length() == prefix || getter.getParameterTypes().length > 0
                        || Modifier.isStatic(getter.getModifiers())
                        || getter.getDeclaringClass() == Object.class || getter.getDeclaringClass().isInterface()
                        || getter.isAnnotationPresent(f_2.class)) {
                    continue;
                }
                try {
                    put(map, Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1),
                        write(getter.invoke(value)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Can't read " + name + " of " + value.getClass(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /** A stored value as the given type; throws IllegalArgumentException when it does not fit. */
    static Object read(Object value, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (value == null) {
            if (raw.isPrimitive()) {
                throw mismatch(null, type);
            }
            return null;
        }
        if (raw == Object.class) {
            return value;
        }
        if (raw == String.class || raw == Boolean.class || raw == boolean.class) {
            if (!(raw == String.class ? value instanceof String : value instanceof Boolean)) {
                throw mismatch(value, type);
            }
            return value;
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) {
                throw mismatch(value, type);
            }
            Number number = (Number) value;
            if (raw == long.class || raw == Long.class) return number.longValue();
            if (raw == int.class || raw == Integer.class) return number.intValue();
            if (raw == double.class || raw == Double.class) return number.doubleValue();
            if (raw == float.class || raw == Float.class) return number.floatValue();
            throw mismatch(value, type);
        }
        if (!(value instanceof Map)) {
            throw mismatch(value, type);
        }
        Map<?, ?> source = (Map<?, ?>) value;
        if (Map.class.isAssignableFrom(raw)) {
            Type valueType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                map.put((String) entry.getKey(), read(entry.getValue(), valueType));
            }
            return map;
        }
        try {
            Constructor<?> constructor = raw.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                set(bean, (String) entry.getKey(), entry.getValue());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make " + raw, e);
        }
    }

    /** Through a setter whose parameter fits the value, else through the field of that name. */
    private static void set(Object bean, String name, Object value) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                try {
                    method.invoke(bean, read(value, method.getGenericParameterTypes()[0]));
                    return;
                } catch (IllegalArgumentException ignored) {
                    // the value does not fit this setter; try the field
                }
            }
        }
        for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                field.set(bean, read(value, field.getGenericType()));
                return;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
    }

    private static IllegalArgumentException mismatch(Object value, Type type) {
        return new IllegalArgumentException("Can't convert " + value + " to " + type.getTypeName());
    }
}
