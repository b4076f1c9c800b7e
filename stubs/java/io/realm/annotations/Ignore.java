package io.realm.annotations;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model field that has no column. The proxies already leave such fields out, so nothing
 * reads this marker at run time.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface Ignore {
}
