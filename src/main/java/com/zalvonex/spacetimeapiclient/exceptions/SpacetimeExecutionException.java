/*
 * Failure raised by the Spacetime client; it extends DavosExecutionException, so handlers catching
 * that type also catch this one.
 */
package com.zalvonex.spacetimeapiclient.exceptions;

import com.zalvonex.davos.exceptions.DavosExecutionException;

public class SpacetimeExecutionException extends DavosExecutionException{
	public SpacetimeExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public SpacetimeExecutionException(String message) {
        super(message);                                    
    }
}
