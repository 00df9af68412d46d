/*
 * Keeps listeners in a list and calls each one, in registration order, when a change is fired;
 * providers extend it to gain notification.
 */
package jalvirex.provider.event;

import java.util.ArrayList;
import java.util.List;

public class ChangeEventObserverImpl<T> implements ChangeEventObserver<T>
{
	private List<ChangeEventListener<T>> changedEventListeners;

	public ChangeEventObserverImpl()
	{
		changedEventListeners = new ArrayList<ChangeEventListener<T>>();
	}

	public void addOnChangedEventListener(ChangeEventListener<T> listener)
	{
		if (listener == null)
			throw new IllegalArgumentException("listener can't be null.");

		// Duplicates by equals are skipped, so one listener is called once per event.
		if (!changedEventListeners.contains(listener))
			changedEventListeners.add(listener);
	}

	public void fireChangedEvent(ChangeTypes type, T value)
	{
		for (ChangeEventListener<T> listener : changedEventListeners)
		{
			listener.onChanged(type, value);
		}
	}
}
