// Stand-in for the platform's export-error marker on controller methods (handled by ExportExceptionResolver).
package com.ai.bss.infrastructure.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method that streams a file export. Carries no attributes; an exception raised
 * after the file was sent is only logged ({@link ExportExceptionResolver}).
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableExportException {
}
