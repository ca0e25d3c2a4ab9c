/*
 * Stand-in for the Facebook SDK (a sign-in service): how a login is asked for. The stand-in's
 * sign-in answers the same way for each.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK,
	SSO_ONLY,
	SUPPRESS_SSO
}
