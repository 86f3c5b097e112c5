// Stand-in for the sign-in module's session manager: builds the session user from the current HTTP request's X-* headers.
package com.ai.bss.infrastructure.util;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Session access. The user is read from the headers of the current request
 * ({@link RequestContextHolder}):
 * <ul>
 * <li>{@code X-User-Id}: user id; absent means "not signed in"</li>
 * <li>{@code X-Org-Id}: org id</li>
 * <li>{@code X-Is-Admin}: "true" / "false" (also "1" / "0")</li>
 * <li>{@code X-Priv-Object}: comma list of specially granted device ids</li>
 * <li>{@code X-Priv-Org}: comma list of org ids</li>
 * </ul>
 */
public final class IotSessionManager {

    public static final String HEADER_USER_ID = "X-User-Id";

    public static final String HEADER_ORG_ID = "X-Org-Id";

    public static final String HEADER_IS_ADMIN = "X-Is-Admin";

    public static final String HEADER_PRIV_OBJECT = "X-Priv-Object";

    public static final String HEADER_PRIV_ORG = "X-Priv-Org";

    private static final IotSessionManager INSTANCE = new IotSessionManager();

    private IotSessionManager() {
    }

    public static IotSessionManager getInstance() {
        return INSTANCE;
    }

    /** The session of the current request; never null, its user is null when not signed in. */
    public IotSession getSession() {
        return new IotSession(readUser());
    }

    private IotSecSessionUser readUser() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes)) {
            return null;
        }
        HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
        String userId = trimToNull(request.getHeader(HEADER_USER_ID));
        if (userId == null) {
            return null;
        }
        IotSecSessionUser user = new IotSecSessionUser();
        user.setUserId(userId);
        user.setOrgId(trimToNull(request.getHeader(HEADER_ORG_ID)));
        String admin = trimToNull(request.getHeader(HEADER_IS_ADMIN));
        user.setIsAdmin("true".equalsIgnoreCase(admin) || "1".equals(admin));
        user.setPrivObject(idList(request.getHeader(HEADER_PRIV_OBJECT)));
        user.setPrivOrg(idList(request.getHeader(HEADER_PRIV_ORG)));
        return user;
    }

    private static List<String> idList(String header) {
        List<String> ids = new ArrayList<>();
        if (header == null) {
            return ids;
        }
        for (String part : header.split(",")) {
            String id = part.trim();
            if (!id.isEmpty()) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Session of one request.
     */
    public static final class IotSession {

        private final IotSecSessionUser iotSecSessionUser;

        IotSession(IotSecSessionUser iotSecSessionUser) {
            this.iotSecSessionUser = iotSecSessionUser;
        }

        /** The signed-in user, or null. */
        public IotSecSessionUser getIotSecSessionUser() {
            return iotSecSessionUser;
        }
    }
}
