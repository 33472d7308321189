/*
 * Keeps the current AuthSession only in memory, in a volatile field so every thread reads the
 * latest value.
 */
package com.minonor.app.data;

import com.minonor.client.core.AuthSession;
import com.minonor.protocol.ApiDtos;

/** Authenticated session retained only in process memory. */
public final class InMemorySession {
  private volatile AuthSession session;

  public void authenticate(AuthSession authenticated) {
    if (authenticated == null) {
      throw new IllegalArgumentException("An authenticated session is required");
    }
    session = authenticated;
  }

  /**
   * Throws when signed out; it reads the field once, so a concurrent clear cannot return null.
   */
  public AuthSession require() {
    AuthSession current = session;
    if (current == null) throw new IllegalStateException("No authenticated session is active");
    return current;
  }

  /**
   * Returns null when signed out, otherwise a new DTO holding only the user's id and display name.
   */
  public ApiDtos.UserDto user() {
    AuthSession current = session;
    return current == null
        ? null
        : new ApiDtos.UserDto(current.user().id(), current.user().displayName());
  }

  public boolean isAuthenticated() {
    return session != null;
  }

  public void clear() {
    session = null;
  }
}
