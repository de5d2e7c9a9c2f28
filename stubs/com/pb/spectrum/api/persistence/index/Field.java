// Stand-in for the platform's index API: describes how a document field is indexed.
package com.pb.spectrum.api.persistence.index;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes the index type of a document field (e.g. "object", "nested").
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Field {
    String type() default "";

    Class<?> fieldClass() default Object.class;
}
