package com.obtavo.myata.db.domain.response;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * A failed request: an HTTP status outside 2xx (the message is the code), a network or parse
 * failure (the cause), or a VK API error (the VkError subclass). Serializable, so a VkError can
 * travel in an Intent extra.
 */
public class RequestError extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestError() {
    }

    public RequestError(String message) {
        super(message);
    }

    public RequestError(Throwable cause) {
        super(cause);
    }

    public RequestError(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * VkError is read from JSON, and Jackson binds a Throwable's cause through getCause and
     * initCause. As a java.lang.Throwable the cause would need Throwable's own closed setter, so
     * it is left out here and read, if ever given, as a RequestError.
     */
    @JsonIgnore
    @Override
    public synchronized Throwable getCause() {
        return super.getCause();
    }

    @JsonDeserialize(as = RequestError.class)
    @Override
    public synchronized Throwable initCause(Throwable cause) {
        return super.initCause(cause);
    }
}
