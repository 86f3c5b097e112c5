// Stand-in for the platform's export-error marker on controller methods: a plain annotation with no behaviour here.
package com.ai.bss.infrastructure.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method that streams a file export. Carries no attributes and triggers no
 * behaviour in this build.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableExportException {
}
