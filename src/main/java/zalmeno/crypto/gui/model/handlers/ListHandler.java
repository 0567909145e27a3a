/*
 * Base for observable lists: a subclass keeps its items in OBJECTS, and each change pushes the
 * live list itself, not a copy, to every registered Listener. add, addAll and replace put new
 * items at the front. Removal closes Closable items and logs a failed close instead of throwing
 * it. Readers get copies through getList.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.desktop.Closable;
import zalmeno.desktop.Listener;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public abstract class ListHandler<T>
{
	private final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	protected List OBJECTS; 			
	protected List<Listener<List<T>>> LISTENERS;	
	
	
	public ListHandler()
	{
		super();
		this.OBJECTS = new ArrayList<>();
		this.LISTENERS = new ArrayList<>();
	}
	

	public void addListener(Listener<List<T>> listener) 
	{
		LISTENERS.add(listener);
	}
	
	public void removeListener(Listener<List<T>> listener) 
	{
		LISTENERS.remove(listener);
	}
	
	public void removeAllListeners()
	{
		LISTENERS.clear();
	}

	/**
	 * Nothing happens unless oldItem is present; the new item then goes to the front rather than
	 * into the old slot, so replacing b in [a, b, c] with d gives [d, a, c].
	 */
	public <T> void replace(T oldItem, T newItem)
	{
		if (OBJECTS.remove(oldItem)) {	
			OBJECTS.add(0, newItem);
			LISTENERS.forEach((handler) -> { handler.notify(OBJECTS); });
		}
	}

	public <T> void replaceAll(List<T> oldItems, List<T> newItems)
	{
		// Unlike add, new items are appended at the end with no presence check, and listeners are
		// notified even when nothing changed.
		oldItems.forEach((item) -> OBJECTS.remove(item));
		newItems.forEach((item) -> OBJECTS.add(item));
		LISTENERS.forEach((handler) -> { handler.notify(OBJECTS); });
	}

	public <T> void add(T t) 
	{	
		// Membership uses equals, so an equal item already present leaves the list as it is and
		// sends no notification.
		if (!OBJECTS.contains(t)) {
			OBJECTS.add(0, t); 
			LISTENERS.forEach((handler) -> { handler.notify(OBJECTS);	});
		}
	}
	
	/**
	 * New items keep their order as a block at the front: [c] plus [a, b] gives [a, b, c]. An item
	 * given twice is added once.
	 */
	public <T> void addAll(List<T> others)
	{	
		List<T> allToAdd = new ArrayList<T>();
		others.stream().distinct()
				.filter((t) -> (!OBJECTS.contains(t)))
					.forEach((t) -> allToAdd.add(t));
			
		if (allToAdd.size() > 0) {
			OBJECTS.addAll(0, allToAdd); 
			LISTENERS.forEach((handler) -> { handler.notify(OBJECTS);	});
		}
	}

	public <T> void remove(T objectToRemove)
	{
		// close runs even when the item is not in the list; listeners fire only if something was
		// actually removed.
		if (objectToRemove instanceof Closable) {
			try {
				((Closable) objectToRemove).close();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if(OBJECTS.remove(objectToRemove)) {
			LISTENERS.forEach((handler) -> { handler.notify(OBJECTS);	});
		}
	}

	public <T> void removeAll(List<T> objectsToRemove)
	{
		if (objectsToRemove == null || objectsToRemove.size() <= 0) {
			return;
		}

		// Each closable element is closed; a failed close is logged and the rest are still closed.
		for (T objectToRemove : objectsToRemove) {
			try {
				if (objectToRemove instanceof Closable) { ((Closable) objectToRemove).close(); }
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		if(OBJECTS.removeAll(objectsToRemove)) {
			LISTENERS.forEach((handler) -> { handler.notify(OBJECTS);	});
		}
	}

	/**
	 * Returns a new ArrayList snapshot that callers can sort or edit without touching OBJECTS.
	 */
	protected <T> List<T> getList(Class<T> clazz)
	{
		return new ArrayList<T>(OBJECTS);
	}


	public void clear()
	{
		if (OBJECTS.size() <= 0) {
			return;
		}

		// Same rule as removeAll: each closable element is closed, whatever the others do.
		for (Object objectToRemove : OBJECTS) {
			try {
				if (objectToRemove instanceof Closable) { ((Closable) objectToRemove).close(); }
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		OBJECTS.clear();
		LISTENERS.forEach((handler) -> { handler.notify(OBJECTS);	});
	}
	
	protected <T> void resetInt(List<T> list) 
	{
		// Unlike clear, the old items are not closed, and listeners fire even when the new list is
		// empty.
		OBJECTS.clear();
		OBJECTS.addAll(list);
		LISTENERS.forEach((handler) -> { handler.notify(OBJECTS);	});
	}

	public boolean contains(T t)
	{
		if (OBJECTS == null) {
			return false;
		}

		return OBJECTS.contains(t);
	}

}
