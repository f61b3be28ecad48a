package com.bribetra.sdk.util;

import com.bribetra.sdk.model.config.IdentifierSet;

public class IdentifierHasher {

    /**
     * The value hashed with the policy's digest, or as read where the policy names none.
     */
    public static String hash(IdentifierSet policy, String value) {
        // A null value stays null and is never hashed.
        if (value == null || policy.hashAlgorithm == null) {
            return value;
        }
        // An unknown algorithm name throws IllegalArgumentException out of this call.
        return DigestUtil.digest(policy.hashAlgorithm, value);
    }
}
