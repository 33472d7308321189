/*
 * Holds a user's id and a non-blank display name of at most 120 characters; the user prints as the
 * name.
 */
package com.minonor.domain;

import java.util.UUID;

/** Minimal user identity. */
public record User(UUID id, String displayName) {
  public User {
    id = DomainValues.uuid(id, "id");
    displayName=DomainValues.text(displayName,"displayName",120,false);
  }
  @Override public String toString(){return displayName;}
}
