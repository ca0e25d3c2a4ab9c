/*
 * Stand-in for Google Play services' PersonBuffer (a sign-in service): one page of loaded people,
 * to be closed when read.
 */
package com.google.android.gms.plus.model.people;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PersonBuffer implements Iterable<Person> {

	private List<Person> people;

	public PersonBuffer(List<Person> people) {
		this.people = new ArrayList<Person>(people);
	}

	@Override
	public Iterator<Person> iterator() {
		if (people == null) {
			throw new IllegalStateException("PersonBuffer is closed");
		}
		return people.iterator();
	}

	public void close() {
		people = null;
	}
}
