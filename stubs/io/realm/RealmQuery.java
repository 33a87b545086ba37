package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Stand-in for Realm's query (see Realm): the stored objects of one class, filtered in turn. */
public class RealmQuery<E extends RealmObject> {
    private final List<E> matches = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        for (RealmObject object : Realm.STORE) {
            if (clazz.isInstance(object)) matches.add(clazz.cast(object));
        }
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        matches.removeIf(object -> !Objects.equals(RealmObject.field(object, fieldName), value));
        return this;
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * findAll gives a fixed snapshot here, unlike Realm, whose results update live.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }
}
