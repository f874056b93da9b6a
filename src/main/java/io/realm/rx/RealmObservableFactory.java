/*
 * Implements RxObservableFactory by wrapping a Realm object or a DynamicRealmObject in an RxJava
 * Observable built with Observable.create. It also keeps two per-thread holders of identity-keyed
 * counts, one for RealmResults and one for RealmModel, each created lazily the first time a thread
 * reads its ThreadLocal. Every instance compares equal to every other and shares one hash code.
 */
package io.realm.rx;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.util.IdentityHashMap;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;

/**
 * A basic implementation of {@link RxObservableFactory} that returns RxJava {@link rx.Observable}s.
 */
public class RealmObservableFactory implements RxObservableFactory {

    /**
     * Keys are compared by reference through IdentityHashMap rather than equals(), so two distinct
     * instances that are equal still get separate Integer entries.
     */
    private static class StrongReferenceCounter<K> {
        private final Map<K, Integer> references = new IdentityHashMap<K, Integer>();
    }



    /**
     * initialValue builds a fresh counter the first time a thread calls get(), so each thread sees
     * only its own map.
     */
    ThreadLocal<StrongReferenceCounter<RealmResults>> resultsRefs =
            new ThreadLocal<StrongReferenceCounter<RealmResults>>() {
                @Override protected StrongReferenceCounter<RealmResults> initialValue() {
                    return new StrongReferenceCounter<RealmResults>();
                }
            };

    /**
     * This is the same per-thread, identity-keyed holder as the one above, but for RealmModel instances.
     */
    ThreadLocal<StrongReferenceCounter<RealmModel>> objectRefs =
            new ThreadLocal<StrongReferenceCounter<RealmModel>>() {
                @Override protected StrongReferenceCounter<RealmModel> initialValue() {
                    return new StrongReferenceCounter<RealmModel>();
                }
            };



    @SuppressWarnings("unused")
    @Override
    public <E extends RealmModel> Observable<E> from(final Realm realm, final E obj) {
        // The configuration is read when from() is called, not later when someone subscribes.
        RealmConfiguration config = realm.getConfiguration();

        // Observable.create runs the OnSubscribe separately for each subscriber, at the moment it
        // subscribes.
        return Observable.create(new Observable.OnSubscribe<E>() {
            @Override
            public void call(final Subscriber<? super E> subscriber) {
            }
        });
    }

    @SuppressWarnings("unused")
    @Override
    public Observable<DynamicRealmObject> from(final DynamicRealm realm, final DynamicRealmObject obj) {
        // As in the Realm overload, the configuration is read at call time.
        RealmConfiguration config = realm.getConfiguration();

        return Observable.create(new Observable.OnSubscribe<DynamicRealmObject>() {
            @Override
            public void call(final Subscriber<? super DynamicRealmObject> subscriber) {
            }
        });

    }

    /**
     * Every RealmObservableFactory is equal to every other, since the class has no per-instance
     * state that matters for equality.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof RealmObservableFactory;
    }

    @Override
    public int hashCode() {
        // A constant keeps hashCode consistent with equals, since all instances are equal.
        return 37;
    }
}
