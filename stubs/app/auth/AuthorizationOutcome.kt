/*
 * Stand-in for the sign-in library's authorization result base type, which
 * PlatformAuthorizationResult extends without an import (so under its own package). It adds
 * nothing: the result compares and prints itself.
 */
package app.auth

abstract class AuthorizationOutcome
