/*
 * Checked exception with no fields, and no message or cause set.
 */
package com.bribetra.sdk.exception.request;

public class ResponseParseException extends Exception {
}
