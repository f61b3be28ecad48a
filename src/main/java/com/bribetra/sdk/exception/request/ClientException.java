package com.bribetra.sdk.exception.request;

/**
 * A 4xx response from the tracking server.
 */
public class ClientException extends Exception {

    /**
     * The message carries the status code; for example, 404 gives "Client Error : 404".
     */
    public ClientException(int statusCode) {
        super("Client Error : " + statusCode);
    }
}
