/*
 * Unchecked exception that carries a VkError, read back through its public error field.
 */
package com.obtavo.myata.db.domain.error;

import com.obtavo.myata.db.domain.response.VkError;

public class VkException extends RuntimeException {
    public VkError error;

    public VkException(VkError error) {
        this.error = error;
    }
}
