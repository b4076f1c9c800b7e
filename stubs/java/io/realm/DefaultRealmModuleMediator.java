package io.realm;

// Stands in for the mediator that Realm's annotation processor would generate for the app's model
// classes (Realm is not served in a form that runs here).

import com.quasavia.app.pilot.db.Favorite;
import com.quasavia.app.pilot.db.Notifications;

import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.util.Arrays;
import java.util.List;

/**
 * Maps each model class to its generated proxy.
 */
final class DefaultRealmModuleMediator {

    static final List<Class<? extends RealmObject>> MODEL_CLASSES =
            Arrays.<Class<? extends RealmObject>>asList(Favorite.class, Notifications.class);

    private DefaultRealmModuleMediator() {
    }

    static Table initTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        if (clazz.equals(Favorite.class)) {
            return FavoriteRealmProxy.initTable(transaction);
        } else if (clazz.equals(Notifications.class)) {
            return NotificationsRealmProxy.initTable(transaction);
        }
        throw notModelClass(clazz);
    }

    static ColumnInfo validateTable(Class<? extends RealmObject> clazz, ImplicitTransaction transaction) {
        if (clazz.equals(Favorite.class)) {
            return FavoriteRealmProxy.validateTable(transaction);
        } else if (clazz.equals(Notifications.class)) {
            return NotificationsRealmProxy.validateTable(transaction);
        }
        throw notModelClass(clazz);
    }

    /**
     * A new proxy of clazz, not yet given its Realm and row.
     */
    static <E extends RealmObject> E newInstance(Class<E> clazz, ColumnInfo columnInfo) {
        if (clazz.equals(Favorite.class)) {
            return clazz.cast(new FavoriteRealmProxy(columnInfo));
        } else if (clazz.equals(Notifications.class)) {
            return clazz.cast(new NotificationsRealmProxy(columnInfo));
        }
        throw notModelClass(clazz);
    }

    private static IllegalArgumentException notModelClass(Class<?> clazz) {
        return new IllegalArgumentException(clazz + " is not part of the schema for this Realm.");
    }
}
