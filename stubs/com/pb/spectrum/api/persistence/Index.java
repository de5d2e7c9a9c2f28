// Stand-in for the platform's persistence API: a compound index over some fields.
package com.pb.spectrum.api.persistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Declares an index over the named fields; used inside {@link Indexes}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    String[] fields();
}
