// Stand-in for the platform framework's replication marker: a plain method annotation with no behaviour here.
package com.ai.abc.core.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose reads may be served from a replica. Carries no attributes and
 * triggers no behaviour in this build.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableReplicating {
}
