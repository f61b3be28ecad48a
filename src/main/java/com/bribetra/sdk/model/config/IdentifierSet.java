package com.bribetra.sdk.model.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * Either the identifiers that are read at all, or the policy for sending them: the digest that
 * hashes them (null sends them as read) and whether impressions carry network counts.
 */
public class IdentifierSet {

    /**
     * This is empty by default. Each type counts only once.
     */
    public Set<IdentifierType> types = EnumSet.noneOf(IdentifierType.class);
    public String hashAlgorithm;
    /**
     * When true, impressions carry "nc".
     */
    public boolean sendNetworkCounts = false;

    /**
     * The set must not be null; a null set throws NullPointerException here.
     */
    public static boolean contains(IdentifierSet set, IdentifierType type) {
        return set.types.contains(type);
    }
}
