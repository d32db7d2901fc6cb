/*
 * Stand-in for the LitePal ORM library, which no registry reachable here serves: the field
 * annotation, with the one member the app's beans use.
 */
package org.litepal.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/** The column gets a UNIQUE constraint. */
	boolean unique() default false;
}
