package io.realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm (io.realm), whose native engine does not load in a plain JVM: one in-memory
 * store per process, seen by every instance, queried by field name through {@link RealmQuery}.
 */
public class Realm {
    static final List<RealmObject> STORE = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        STORE.add(object);
        return object;
    }

    public void deleteAll() {
        STORE.clear();
    }

    public void close() {
    }
}
