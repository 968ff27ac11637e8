/*
 * Unchecked exception that carries a RequestError in a public field, so it can be thrown without
 * being declared.
 */
package com.obtavo.myata.db.domain.error;

import com.obtavo.myata.db.domain.response.RequestError;

public class RequestErrorException extends RuntimeException {
    public RequestError error;

    public RequestErrorException(RequestError error) {
        this.error = error;
    }
}
