/*
 * Unchecked wrapper that lets serialization failures propagate without throws clauses.
 */
package com.jalberix.chat.linkpreview.transport;

public class TransportException extends RuntimeException {
    public TransportException() {
        super();
    }

    public TransportException(Throwable throwable) {
        super(throwable);
    }
}
