/*
 * Stand-in for the djondb client library (a native-library driver that no registry serves, with
 * no server to be had here). It keeps the database in this JVM, loaded at first use from
 * stubs/seed.json (or the file named by the system property djondb.seed).
 */
package djondb;

public class Loader {

	public static void initialize() throws LibraryException {
	}
}
