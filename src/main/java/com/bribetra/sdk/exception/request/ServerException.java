package com.bribetra.sdk.exception.request;

/**
 * A 5xx response from the tracking server.
 */
public class ServerException extends Exception {

    /**
     * The message is used as given, with no status code added to it.
     */
    public ServerException(String message) {
        super(message);
    }
}
