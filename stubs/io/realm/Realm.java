/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object store backed by one file. There is one instance per file in a process, so every caller
 * gets the same stored objects; changes made to them between beginTransaction() and
 * commitTransaction() are written to the file at the commit, and the file is read back the first
 * time it is opened in a process.
 */
public final class Realm {

    private static final Map<String, Realm> instances = new HashMap<>();

    private final RealmConfiguration configuration;
    private final List<RealmModel> objects;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, List<RealmModel> objects) {
        this.configuration = configuration;
        this.objects = objects;
        for (RealmModel object : objects) {
            if (object instanceof RealmObject) {
                ((RealmObject) object).realm = this;
            }
        }
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        String path = configuration.getFile().getAbsolutePath();
        Realm realm = instances.get(path);
        if (realm == null) {
            realm = new Realm(configuration, read(configuration));
            instances.put(path, realm);
        }
        return realm;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Ends the caller's use of the store. Every commit is already in the file, so nothing is left
     * to write; the process keeps the one instance of the file for its other callers.
     */
    public void close() {
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public synchronized void beginTransaction() {
        // A second call before the commit is accepted here, whereas Realm throws
        // IllegalStateException for a nested transaction.
        inTransaction = true;
    }

    /**
     * Writes all stored objects to the file.
     */
    public synchronized void commitTransaction() {
        checkInTransaction();
        // Writes every object as it is now, so field changes made outside a transaction also reach
        // the file here. Realm throws for such changes.
        write();
        inTransaction = false;
    }

    /**
     * Creates, stores and returns a new object of the class (made with its no-argument
     * constructor). Must be called inside a transaction.
     */
    public synchronized <E extends RealmModel> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        if (object instanceof RealmObject) {
            ((RealmObject) object).realm = this;
        }
        objects.add(object);
        return object;
    }

    synchronized <E extends RealmModel> E findFirst(Class<E> clazz) {
        for (RealmModel object : objects) {
            if (object.getClass() == clazz) {
                return clazz.cast(object);
            }
        }
        return null;
    }

    synchronized void remove(RealmObject object) {
        checkInTransaction();
        objects.remove(object);
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Not in a transaction.");
        }
    }

    private void write() {
        File file = configuration.getFile();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(objects));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }

    /**
     * Reads the stored objects; a file written for other versions of the classes counts as a
     * needed migration.
     */
    @SuppressWarnings("unchecked")
    private static List<RealmModel> read(RealmConfiguration configuration) {
        File file = configuration.getFile();
        if (!file.exists()) {
            return new ArrayList<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (List<RealmModel>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            if (!configuration.shouldDeleteRealmIfMigrationNeeded()) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
            file.delete();
            return new ArrayList<>();
        }
    }
}
