package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public final class AuthDtos {
	private AuthDtos() {
	}

	/**
	 * All secrets and tokens share one length window of 32 to 16384 characters, enforced by
	 * WireChecks.text.
	 */
	private static String opaqueToken(final String value, final String name) {
		return WireChecks.text(value, name, 32, 16384);
	}

	public enum ClientKind {
		@JsonProperty("android")
		ANDROID,
		@JsonProperty("desktop")
		DESKTOP
	}

	/** Optional MFA requirement for one authentication-start request. */
	public enum Assurance {
		@JsonProperty("baseline")
		BASELINE,
		@JsonProperty("mfa")
		MFA
	}

	/** Loopback return target, only allowed on a desktop authentication-start request. */
	public record DesktopReturnContext(String type, int port, String wakeNonce) {
		public DesktopReturnContext {
			if (!"desktopLoopback".equals(type)) {
				throw new IllegalArgumentException("type must be desktopLoopback");
			}
			// Ports below 1024 are refused, so the loopback listener must use an unprivileged
			// port.
			if (port < 1024 || port > 65535) {
				throw new IllegalArgumentException("port must be between 1024 and 65535");
			}
			// The 43 to 128 character range and the alphabet are the only checks: padding
			// characters and other symbols are rejected, but no decoding takes place.
			if (wakeNonce == null || wakeNonce.length() < 43 || wakeNonce.length() > 128
					|| !wakeNonce.matches("[A-Za-z0-9_-]+")) {
				throw new IllegalArgumentException("wakeNonce must be a canonical Base64URL value");
			}
		}

		@Override
		public String toString() {
			return "DesktopReturnContext[type=" + type + ", port=" + port + ", wakeNonce=redacted]";
		}
	}

	/** Data sent when an installed client initiates authentication. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record AuthStartRequest(
			ClientKind clientKind,
			Assurance assurance,
			DesktopReturnContext returnContext
	) {
		/**
		 * Leaves the return context null, which JSON serialisation then omits because of NON_NULL.
		 */
		public AuthStartRequest(final ClientKind clientKind, final Assurance assurance) {
			this(clientKind, assurance, null);
		}

		public AuthStartRequest {
			clientKind = Objects.requireNonNull(clientKind, "clientKind");
			// A desktop client may still omit the return context; only the Android pairing is
			// refused.
			if (clientKind == ClientKind.ANDROID && returnContext != null) {
				throw new IllegalArgumentException("Android authentication cannot provide a desktop return context");
			}
		}
	}

	/**
	 * Information needed to open the hosted authentication page.
	 * <p>
	 * The installed app uses the poll secret to ask whether the user finished signing in. The string form redacts
	 * both the poll secret and the authorization address.
	 */
	public record AuthStartResponse(UUID sessionId, URI authorizationUrl, String pollSecret, Instant expiresAt) {
		public AuthStartResponse {
			sessionId = WireChecks.uuidV7(sessionId, "sessionId");
			authorizationUrl = Objects.requireNonNull(authorizationUrl, "authorizationUrl");
			// The check is a plain prefix match on the string form, so letter case matters and any
			// host passes; the 4096 cap counts characters of the whole URI.
			if (!authorizationUrl.toString().startsWith("https://") || authorizationUrl.toString().length() > 4096) {
				throw new IllegalArgumentException("authorizationUrl must match the v1 HTTPS contract");
			}
			pollSecret = opaqueToken(pollSecret, "pollSecret");
			expiresAt = WireChecks.instant(expiresAt, "expiresAt");
		}

		@Override
		public String toString() {
			return "AuthStartResponse[sessionId=" + sessionId + ", authorizationUrl=redacted, expiresAt=" + expiresAt
					+ ", pollSecret=redacted]";
		}
	}

	/** Polls an authentication session using its poll secret. */
	public record AuthPollRequest(String pollSecret) {
		public AuthPollRequest {
			pollSecret = opaqueToken(pollSecret, "pollSecret");
		}

		@Override
		public String toString() {
			return "AuthPollRequest[pollSecret=redacted]";
		}
	}

	/** Access and refresh tokens issued to the client. */
	public record TokenPairResponse(
			String accessToken,
			String refreshToken,
			String tokenType,
			long expiresIn
	) {
		public TokenPairResponse {
			accessToken = opaqueToken(accessToken, "accessToken");
			refreshToken = opaqueToken(refreshToken, "refreshToken");
			// Any token type other than exactly "Bearer" or any lifetime other than 900 seconds
			// rejects the whole response, so a server change to either value breaks every client
			// built on this record.
			if (!"Bearer".equals(tokenType) || expiresIn != 900L) {
				throw new IllegalArgumentException("invalid production token response");
			}
		}

		@Override
		public String toString() {
			return "TokenPairResponse[tokenType=" + tokenType + ", expiresIn=" + expiresIn
					+ ", accessToken=redacted, refreshToken=redacted]";
		}
	}

	/** Poll response while authentication is still pending. */
	public record AuthPollPendingResponse(String status, int retryAfterSeconds) {
		public AuthPollPendingResponse {
			// The retry delay is bounded to 1 to 10 seconds, so clients never wait longer than ten
			// seconds between polls.
			if (!"pending".equals(status) || retryAfterSeconds < 1 || retryAfterSeconds > 10) {
				throw new IllegalArgumentException("invalid pending authentication response");
			}
		}
	}

	/** Credential used to renew authorization for another fifteen minutes. */
	public record RefreshTokenRequest(String refreshToken) {
		public RefreshTokenRequest {
			refreshToken = opaqueToken(refreshToken, "refreshToken");
		}

		@Override
		public String toString() {
			return "RefreshTokenRequest[refreshToken=redacted]";
		}
	}

	/** Device signout instruction. */
	public record LogoutRequest(String refreshToken) {
		public LogoutRequest {
			refreshToken = opaqueToken(refreshToken, "refreshToken");
		}

		@Override
		public String toString() {
			return "LogoutRequest[refreshToken=redacted]";
		}
	}

}
