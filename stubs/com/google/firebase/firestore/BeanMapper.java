// Part of the stand-in for the Firestore SDK (a small in-memory database), written from the app's
// callers; the SDK has no public class of this name. It turns the app's values and beans into the
// stored form (Long, Double, Boolean, String, Timestamp, List, Map) and documents back into beans.
// Properties are found as the Firestore SDK finds them: public getters (getX, isX) and public
// fields; a bean is filled through a setter of a property, or else its field of the same name.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class BeanMapper {

    private BeanMapper() {
    }

    /** The fields of a document to write, from a map or a bean. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> encodeData(Object data) {
        Objects.requireNonNull(data, "Provided data must not be null.");
        Object encoded = encode(data);
        if (!(encoded instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable"
                    + " POJO object, but it was of type: " + data.getClass().getName());
        }
        return (Map<String, Object>) encoded;
    }

    /** A value in the stored form; FieldValues are kept until the write is applied. */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp || value instanceof FieldValue) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                map.put((String) entry.getKey(), encode(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(encode(item));
            }
            return list;
        }
        if (value instanceof Number || value instanceof Character || value.getClass().isArray()
                || value instanceof Iterable) {
            throw new IllegalArgumentException("Values of type " + value.getClass().getName() + " are not supported");
        }
        return encodeBean(value);
    }

    /** A deep copy of a stored value. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put((String) key, copy(item)));
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copy(item));
            }
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> copyMap(Map<String, Object> map) {
        return (Map<String, Object>) copy(map);
    }

    /** A bean of the given class filled from a document's fields. */
    static <T> T toBean(Map<String, Object> data, Class<T> type) {
        Set<String> properties = new HashSet<>();
        for (Method method : type.getMethods()) {
            String name = getterProperty(method);
            if (name != null) {
                properties.add(name);
            }
        }
        for (Field field : type.getFields()) {
            if (isInstanceField(field)) {
                properties.add(field.getName());
            }
        }
        Map<String, Method> setters = new HashMap<>();
        Map<String, Field> fields = new HashMap<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                String name = setterProperty(method);
                if (name != null && properties.contains(name) && !setters.containsKey(name)) {
                    method.setAccessible(true);
                    setters.put(name, method);
                }
            }
            for (Field field : c.getDeclaredFields()) {
                String name = field.getName();
                if (isInstanceField(field) && properties.contains(name) && !fields.containsKey(name)) {
                    field.setAccessible(true);
                    fields.put(name, field);
                }
            }
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T bean = constructor.newInstance();
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Method setter = setters.get(entry.getKey());
                Field field = fields.get(entry.getKey());
                // A value with neither setter nor field is left out, as the SDK does (it logs it).
                if (setter != null) {
                    Object value = decode(entry.getValue(), setter.getGenericParameterTypes()[0]);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                } else if (field != null) {
                    Object value = decode(entry.getValue(), field.getGenericType());
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(bean, value);
                    }
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor.", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Map<String, Object> encodeBean(Object bean) {
        Class<?> type = bean.getClass();
        Set<String> serverTimestamps = new HashSet<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ServerTimestamp.class)) {
                    serverTimestamps.add(field.getName());
                }
            }
        }
        Map<String, Object> values = new LinkedHashMap<>();
        try {
            for (Method method : type.getMethods()) {
                String name = getterProperty(method);
                if (name != null) {
                    if (method.isAnnotationPresent(ServerTimestamp.class)) {
                        serverTimestamps.add(name);
                    }
                    method.setAccessible(true);
                    values.put(name, method.invoke(bean));
                }
            }
            for (Field field : type.getFields()) {
                if (isInstanceField(field)) {
                    values.put(field.getName(), field.get(bean));
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not serialize object of class " + type.getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Could not serialize object of class " + type.getName(), e);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((name, value) -> map.put(name, value == null && serverTimestamps.contains(name)
                ? FieldValue.serverTimestamp() : encode(value)));
        return map;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object decode(Object value, Type type) {
        if (value == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType generic = (ParameterizedType) type;
            Class<?> raw = (Class<?>) generic.getRawType();
            Type[] arguments = generic.getActualTypeArguments();
            if (List.class.isAssignableFrom(raw) && value instanceof List) {
                List<Object> list = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    list.add(decode(item, arguments[0]));
                }
                return list;
            }
            if (Map.class.isAssignableFrom(raw) && value instanceof Map) {
                Map<String, Object> map = new LinkedHashMap<>();
                ((Map<?, ?>) value).forEach((key, item) -> map.put((String) key, decode(item, arguments[1])));
                return map;
            }
            type = raw;
        }
        if (!(type instanceof Class) || type == Object.class) {
            return copy(value);
        }
        Class<?> target = (Class<?>) type;
        if (value instanceof Number) {
            Number number = (Number) value;
            // Narrows any stored number to int without a range check, so a long beyond 32 bits
            // wraps silently, whereas the Firestore SDK throws when the value is outside the int
            // range.
            if (target == int.class || target == Integer.class) {
                return number.intValue();
            }
            if (target == long.class || target == Long.class) {
                return number.longValue();
            }
            if (target == double.class || target == Double.class) {
                return number.doubleValue();
            }
            if (target == float.class || target == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof Boolean && target == boolean.class) {
            return value;
        }
        if (value instanceof Timestamp && target == Date.class) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof String && target.isEnum()) {
            return Enum.valueOf((Class) target, (String) value);
        }
        if (target.isInstance(value)) {
            return copy(value);
        }
        if (value instanceof Map && !target.isPrimitive()) {
            return toBean((Map<String, Object>) value, target);
        }
        throw new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + target.getName());
    }

    /** The property of a public getter (getX or isX without parameters), or null. */
    private static String getterProperty(Method method) {
        String name = method.getName();
        if (method.getParameterCount() != 0 || method.getReturnType() == void.class
                || Modifier.isStatic(method.getModifiers()) || !Modifier.isPublic(method.getModifiers())
                || method.getDeclaringClass() == Object.class || method.isBridge() || method.isSynthetic()) {
            return null;
        }
        if (name.startsWith("get") && name.length() > 3) {
            return propertyName(name.substring(3));
        }
        return name.startsWith("is") && name.length() > 2 ? propertyName(name.substring(2)) : null;
    }

    /** The property of a setter (setX with one parameter, any visibility), or null. */
    private static String setterProperty(Method method) {
        String name = method.getName();
        if (!name.startsWith("set") || name.length() == 3 || method.getParameterCount() != 1
                || method.getReturnType() != void.class || Modifier.isStatic(method.getModifiers())
                || method.isBridge() || method.isSynthetic()) {
            return null;
        }
        return propertyName(name.substring(3));
    }

    /** "ForSale" -> "forSale", "URL" -> "url": the leading capitals become lower case. */
    private static String propertyName(String suffix) {
        char[] chars = suffix.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    private static boolean isInstanceField(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }
}
