/* Stand-in for the desktop framework's ObservableObject: a value holder that tells its observers of every new value. */
package zalmeno.desktop.observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableObject<T> {

	private volatile T value;
	private final List<ObservableListener<T>> observers = new CopyOnWriteArrayList<>();

	public ObservableObject() {
	}

	public ObservableObject(T initial) {
		this.value = initial;
	}

	public T getValue() {
		return value;
	}

	/** Stores the value, then runs every observer with it in the calling thread, in registration order. */
	public void setValue(T value) {
		this.value = value;
		for (ObservableListener<T> observer : observers) {
			observer.run(value);
		}
	}

	public void addObserver(ObservableListener<T> observer) {
		observers.add(observer);
	}
}
