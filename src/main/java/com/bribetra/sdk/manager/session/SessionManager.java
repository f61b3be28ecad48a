package com.bribetra.sdk.manager.session;

import com.bribetra.sdk.model.mediation.RequestContext;

/**
 * Holds the session's request context; until one is handed in, a context with no config.
 */
public class SessionManager {

    private static final SessionManager instance = new SessionManager();

    /**
     * This is volatile for the request threads. The default context's config is null, which tests
     * show means no extended data.
     */
    private volatile RequestContext requestContext = new RequestContext();

    public static SessionManager getInstance() {
        return instance;
    }

    public RequestContext getRequestContext() {
        return this.requestContext;
    }

    /**
     * The context is held by reference, so later changes to its config are seen by the next
     * request.
     */
    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }
}
