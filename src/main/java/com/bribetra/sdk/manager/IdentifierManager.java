package com.bribetra.sdk.manager;

import com.bribetra.sdk.model.config.IdentifierSet;
import com.bribetra.sdk.util.Clock;

/**
 * Holds the current identifier set, which decides which identifiers are read at all, the
 * current policy, which decides how they are hashed and whether network counts are sent, and the
 * time they last changed.
 */
public class IdentifierManager {

    /**
     * One instance is shared by every caller, so it outlives each test that sets it.
     */
    private static final IdentifierManager instance = new IdentifierManager();

    /**
     * This is null until first set. Tests show that a null set means no Android ID is read.
     */
    private IdentifierSet identifiers = null;
    /**
     * The default policy names no digest and no network counts, so identifiers go out as read.
     */
    private IdentifierSet policy = new IdentifierSet();
    /**
     * This is null until setIdentifierSets is first called.
     */
    private Long lastChangeTime = null;

    public static IdentifierManager getInstance() {
        return instance;
    }

    /**
     * @param current only the current sets are held, so every caller passes true
     * @param identifiers true for the set of identifiers to read, false for the policy
     */
    public synchronized IdentifierSet getIdentifierSet(boolean current, boolean identifiers) {
        // The set is handed out as held, not copied, so a change a caller makes to it is seen by
        // every later reader.
        return identifiers ? this.identifiers : this.policy;
    }

    public synchronized Long getLastChangeTime(boolean current) {
        return this.lastChangeTime;
    }

    /**
     * Both sets are replaced under one lock, so a reader never pairs a new set with an old policy.
     */
    public synchronized void setIdentifierSets(IdentifierSet identifiers, IdentifierSet policy) {
        this.identifiers = identifiers;
        this.policy = policy;
        // Milliseconds since the epoch.
        this.lastChangeTime = Clock.now().getTime();
    }
}
