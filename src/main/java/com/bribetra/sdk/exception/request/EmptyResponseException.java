/*
 * Checked exception with no message or cause of its own.
 */
package com.bribetra.sdk.exception.request;

public class EmptyResponseException extends Exception {
}
