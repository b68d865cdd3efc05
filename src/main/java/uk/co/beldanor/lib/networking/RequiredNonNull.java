/*
 * Marks fields that RequiredKeyAdapterFactory rejects on write when null, false or zero; runtime
 * retention lets reflection see it.
 */
package uk.co.beldanor.lib.networking;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequiredNonNull {

}
