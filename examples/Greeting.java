/*
 * Stores one name and renders it as a "Hello, " greeting through toString.
 */
package demo;

public class Greeting {

	private final String name;

	public Greeting(String name) {
		this.name = name;
	}

	public String toString() {
		return "Hello, " + name;
	}
}
