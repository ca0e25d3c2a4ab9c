/*
 * Stand-in for the Facebook SDK (a sign-in service): a person of the graph.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {

	String getFirstName();

	String getMiddleName();

	String getLastName();

	String getUsername();
}
