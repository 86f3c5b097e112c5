// Stand-in for the platform's handling of @EnableExportException: errors after a file export was sent are only logged.
package com.ai.bss.infrastructure.annotations;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;

/**
 * For a controller method marked {@link EnableExportException} whose response is already committed
 * (the file went out), an exception raised afterwards, e.g. no converter for the result object
 * under the file's content type, is logged and the request ends there. Anything else is left to the
 * other resolvers.
 */
@Component
public class ExportExceptionResolver implements HandlerExceptionResolver, Ordered {

    private static final Logger log = LoggerFactory.getLogger(ExportExceptionResolver.class);

    @Override
    public ModelAndView resolveException(HttpServletRequest request, HttpServletResponse response, Object handler,
            Exception ex) {
        if (!(handler instanceof HandlerMethod) || !response.isCommitted()
                || !((HandlerMethod) handler).hasMethodAnnotation(EnableExportException.class)) {
            return null;
        }
        log.debug("export {} already sent: {}", request.getRequestURI(), ex.toString());
        return new ModelAndView();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 1;
    }
}
