package com.minonor.domain;

/** A server resource whose version guards conditional writes. */
public interface VersionedResource {
    long version();
}
