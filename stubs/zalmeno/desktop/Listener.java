/* Stand-in for the desktop framework's listener: a callback that receives one value (an event, an id, a list). */
package zalmeno.desktop;

@FunctionalInterface
public interface Listener<T> {

	void notify(T t);
}
