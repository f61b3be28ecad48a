/*
 * Identifier kinds an identifier set can list; AndroidId is the only one.
 */
package com.bribetra.sdk.model.config;

public enum IdentifierType {
    AndroidId
}
