/*
 * The stand-in Plus client's accounts (stands in for the Google accounts of the device and their
 * Plus profiles): each account has its own person, the people it sees and the moments written to
 * it. A run or a test adds accounts and answers the sign-in screen by choosing one; the client
 * connects to the chosen account, and without one its connection fails with that screen as the
 * resolution.
 */
package com.google.android.gms.plus;

import com.google.android.gms.plus.model.moments.Moment;
import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlusAccount {

	/** The sign-in screen's action: the user picks an account and lets the app use it. */
	public static final String ACTION_SIGN_IN = "com.google.android.gms.plus.action.SIGN_IN";

	private static final Map<String, PlusAccount> accounts = new LinkedHashMap<String, PlusAccount>();
	private static PlusAccount chosen;

	public final String name;
	public Person me;
	public final List<Person> people;
	public final List<Moment> moments = Collections.synchronizedList(new ArrayList<Moment>());

	private PlusAccount(String name, Person me, List<Person> people) {
		this.name = name;
		this.me = me;
		this.people = people;
	}

	/** Forgets every account and the chosen one. */
	public static synchronized void reset() {
		accounts.clear();
		chosen = null;
	}

	public static synchronized PlusAccount add(String name, Person me, Person... people) {
		PlusAccount account = new PlusAccount(name, me, new ArrayList<Person>(Arrays.asList(people)));
		accounts.put(name, account);
		return account;
	}

	/** The sign-in screen's answer: the account the app may use from now on. */
	public static synchronized void choose(String name) {
		chosen = accounts.get(name);
	}

	public static synchronized PlusAccount chosen() {
		return chosen;
	}

	static synchronized void clearChosen() {
		chosen = null;
	}
}
