/*
 * Stand-in for a Leanplum file variable (analytics service): it holds the file's name and the content
 * the service delivered for it, and gives that content as a stream.
 */
package com.leanplum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Var {

	private final String name;
	private final byte[] content;

	public Var(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	public InputStream stream() {
		return new ByteArrayInputStream(content);
	}

	@Override
	public String toString() {
		return name;
	}
}
