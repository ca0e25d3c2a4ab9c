/*
 * Stand-in for the Facebook SDK (a sign-in service): the method of a graph request.
 */
package com.facebook;

public enum HttpMethod {
	GET,
	POST,
	DELETE
}
