/*
 * Checked exception with a message and an optional cause, extended by SpacetimeExecutionException
 * for client failures.
 */
package com.zalvonex.davos.exceptions;

public class DavosExecutionException extends Exception {
	public DavosExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DavosExecutionException(String message) {
        super(message);
    }
}
