/* Stand-in for the desktop framework's ObservableListener: the callback an ObservableObject runs with each new value. */
package zalmeno.desktop.observable;

public abstract class ObservableListener<T> {

	protected abstract void run(T value);
}
