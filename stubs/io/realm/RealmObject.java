package io.realm;

/** Stand-in for Realm's model base class (see Realm): reads a stored object's field by name. */
public abstract class RealmObject {
    static Object field(RealmObject object, String name) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + name, e);
        }
    }
}
