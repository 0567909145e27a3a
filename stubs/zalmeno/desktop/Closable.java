/* Stand-in for the desktop framework's Closable: an item that releases its page parts when it is dropped from a list. */
package zalmeno.desktop;

public interface Closable {

	void close();
}
