package com.minonor.domain;

import java.util.UUID;

/** A server resource whose version guards conditional writes. */
public interface VersionedResource {
    UUID id();

    /**
     * Guards conditional writes: a write sent with an outdated version is refused.
     */
    long version();
}
