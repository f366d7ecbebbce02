package com.syviria.framework.tracking;

import android.app.Activity;
import android.os.Message;
import android.util.Log;

import com.syviria.framework.utils.BuildFlags;
import com.syviria.framework.utils.thread.MessageDispatcher;
import com.syviria.framework.utils.thread.ThreadMessageHandler;

import java.util.HashMap;

/**
 * <b>Menedżer wysyłania zdarzeń do trackerów.</b>
 * <p>Klasa pozwala zarejestrować trackery, które dziedziczą po {@link Tracker}
 * i zautomatyzować przekaż zdarzenia do nich.
 */
public final class StatisticsManager
{

	//
	// Constants
	//

	/*
	 * Tag logów.
	 */
	private static final String TAG = "StatisticsManager";

	// Wiadomość MSG_WHAT jest zdarzeniem.
	private static final int MSG_EVENT = 0;

	// Wiadomość MSG_WHAT sprawia, że wszystkie wydarzenia są wysyłane do wszystkich trakerów.
	private static final int MSG_FORCE = 1;

	// Czy w tej klasie wyświetlać logi.
	private static final boolean DEBUG = BuildFlags.STATISTICS_LOGGING;

	/**
	 * Stała oznaczająca wysłanie wydarzenia do wszystkich trakerów.
	 */
	public static final int FORCE_ALL = -1;

	/**
	 * Stała oznaczająca trackery, które nic nie chcą otrzymać.
	 */
	public static final int NONE = 0;

	//
	// Enums
	//

	/**
	 * Enum o różnych wartościach, oznaczających, kiedy wywołuje się metody na trackerze.
	 */
	public enum LifecycleEvent
	{
		ACTIVITY_ON_CREATE, // akwywność tworzona
		ACTIVITY_ON_START, // aktywność startowana
		ACTIVITY_ON_STOP, // aktywność zatrzymywana
		ACTIVITY_ON_PAUSE, // aktywność zapauzowana
		ACTIVITY_ON_RESUME, // aktywność z powrotem uruchamiana
		ACTIVITY_ON_DESTROY, // aktywność niszczona
		SERVICE_ON_CREATE, // serwis uruchamiany
		SERVICE_ON_DESTROY, // serwis niszczony
	}

	//
	// Members
	//

	private ThreadMessageHandler handler = null; // obiekt wysyłający wiadomości do zewnętrznego wątku
	private MessageDispatcher callback = // callback Dispatchera
	new MessageDispatcher()
	{
		@Override
		public void onHandleMessage(final Message msg)
		{
			switch (msg.what)
			{
				// dispatcher przekazuje samego siebie w msg.obj
				case Integer.MIN_VALUE:
				{
					handler = (ThreadMessageHandler) msg.obj;
					break;
				}
				case MSG_EVENT:
				{
					StatisticsManager.this.onEvent((TrackingEvent) msg.obj);
					break;
				}
				case MSG_FORCE:
				{
					StatisticsManager.this.onForceDispatch(msg.arg1);
					break;
				}
				default:
				{
					StatisticsManager.this.onMessage(msg);
					break;
				}
			}
		}
	};

	// lista trackerów
	private HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();

	// masy (bit masks) odpowiadające za to, jakie eventy mają być przekazane jakim trackerom
	private HashMap<String, Integer> dispatchMasks = new HashMap<String, Integer>();

	//
	// Functions
	//

	/**
	 * Tworzy nowy Statistics Manager i przekazuje swój callback do dispatchera.
	 */
	public StatisticsManager()
	{
		ThreadMessageHandler.create("StatisticsManager", DEBUG, callback);
	}

	/**
	 * Rejestruje nową metodę śledzenia. Analogiczna metoda do dwuargumentowej register(Tracker, boolean)
	 * z herdkodowanym parametrem addToModificator na wartość true.
	 * @see #register(Tracker, boolean)
	 */
	public boolean register(Tracker tracker)
	{
		return register(tracker, true);
	}

	/**
	 * Dodaje nową metodę śledzenia do klasy statisics managera. Za pomocą pola typu bool można zdecydować
	 * o dodaniu nowego trackera do maski wysyłanych eventów lub nie.
	 * @param tracker - nowy tracker
	 * @param addToModificator - czy dodać do maski dispatchowania eventów
	 * @return <b>true</b> tracker zarejestrowany, <b>false</b> manager został już zniszczony
	 */
	public synchronized boolean register(Tracker tracker, boolean addToModificator)
	{
		if (trackers != null)
		{
			final Tracker oldTracker = trackers.put(tracker.getName(), tracker);

			if (oldTracker != null)
			{
				oldTracker.onTrackingStop();
			}

			// maska UNSET gdy tracker ma być dodany do maski dispatchowania, w przeciwnym razie NONE
			if (addToModificator)
			{
				setMask(tracker.getName(), TrackingEvent.UNSET);
			}
			else
			{
				setMask(tracker.getName(), TrackingEvent.NONE);
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Ustawia nową maskę (macierz określającą, które zdarzenia zostaną wysłane do danego trackera)
	 * trackera identyfikowanego po jego nazwie.
	 * @param trackerName - nazwa trackera
	 * @param maskMode - maska
	 */
	public void setMask(final String trackerName, final int maskMode)
	{
		dispatchMasks.put(trackerName, maskMode);
	}

	/**
	 * Przekazuje zdarzenie cyklu życia aktywności do wszystkich zarejestrowanych trackerów.
	 * @param event - zdarzenie cyklu życia
	 * @param lifecycleElement - aktywność, której dotyczy zdarzenie
	 */
	public void onLifecycle(final LifecycleEvent event, final Activity lifecycleElement)
	{
		for (Tracker tracker : trackers.values())
		{
			tracker.dispatchLifecycle(event, lifecycleElement);
		}
	}

	/**
	 * Ustawia czas zdarzenia i przekazuje je do wątku managera, który wyśle je do trackerów.
	 * @param event - event
	 * @return - <b>true</b> wiadomość do zewnętrznego wątku została wysłana, <b>false</b> nie
	 */
	public boolean dispatch(final TrackingEvent event)
	{
		if (handler != null && event != null)
		{
			event.setTimestamp(System.currentTimeMillis());
			return handler.sendMessage(handler.obtainMessage(MSG_EVENT, event));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Wysyła wszystkie poprzednio zlogowane eventy do wszystkich trackerów.
	 * @return - <b>true</b> wiadomość do zewnętrznego wątku została wysłana, <b>false</b> nie
	 */
	public boolean dispatchAll()
	{
		if (handler != null)
		{
			return handler.sendMessage(handler.obtainMessage(MSG_FORCE, FORCE_ALL, 0));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Wysyła wszystkie poprzednio zlogowane eventy do trackerów, które przekazano za pomocą maski.
	 * Wywołane zostaną tylko trackery, których identyfikator w całości mieści się w masce.
	 * @return - <b>true</b> wiadomość do zewnętrznego wątku została wysłana, <b>false</b> nie
	 */
	public boolean dispatchFlags(final int mask)
	{
		if (handler != null)
		{
			return handler.sendMessage(handler.obtainMessage(MSG_FORCE, mask, 0));
		}
		else
		{
			return false;
		}
	}

	/**
	 * Wywoływane w wątku managera statystyk; przekazuje event do trackerów,
	 * których maska obejmuje typ eventu, a identyfikator mieści się w indeksie wymiaru eventu.
	 * @param event - event do wysłania
	 */
	private synchronized void onEvent(TrackingEvent event)
	{
		if (DEBUG)
		{
			Log.d(TAG, "onMsgEvent");
		}

		if (trackers == null)
		{
			return;
		}

		// wysyłanie eventów do trackerów
		for (Tracker tracker : trackers.values())
		{
			// maska dla trackera
			final int mask = dispatchMasks.get(tracker.getName());

			// sprawdź czy maska trackera pasuje do typu eventu
			final int eventFlags = 1 << event.getEventType().ordinal();
			if ((mask & eventFlags) == eventFlags)
			{
				// wszystkie bity identyfikatora trackera muszą być ustawione w indeksie wymiaru eventu
				final int eventSwitch = event.getDimensionIndex();
				final int destMask = tracker.getId();
				if ((eventSwitch & destMask) == destMask)
				{
					tracker.dispatchEvent(event);
				}

			}
		}
	}

	/**
	 * Wysyła wszystkie poprzednio zloggowane wydarzenia do wszystkich trackerów spełniających maskę.
	 * @param flags - tracker dostaje wysyłkę, jeśli wszystkie bity jego identyfikatora są tu ustawione
	 */
	private synchronized void onForceDispatch(int flags)
	{
		if (DEBUG)
		{
			Log.d(TAG, "onMsgForceDispatchEvents");
		}

		if (trackers == null)
		{
			return;
		}

		for (final Tracker tracker : trackers.values())
		{
			final int mask = tracker.getId();
			if ((flags & mask) == mask)
			{
				tracker.onTrackingStart();
			}
		}
	}

	/**
	 * Obsługuje pozostałe wiadomości w wątku managera statystyk.
	 * @param msg - wiadomość
	 */
	private void onMessage(Message msg)
	{
		if (DEBUG)
		{
			Log.d(TAG, "onMsg, what: " + msg.what);
		}
	}

	/**
	 * Wekeruje szybko czy WSZYSTKIE trackery "załadowały" isEnabled.
	 * @return <b>true</b> wszystkie załadowane, <b>false</b> przynajmniej jeden nie
	 */
	public boolean allReady()
	{
		for (Tracker tracker : trackers.values())
		{
			if (!tracker.isEnabled())
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Zwraca bit o pozycji równej liczbie zarejestrowanych trackerów.
	 * @return 1 przesunięte o liczbę trackerów lub 1, gdy lista trackerów nie istnieje
	 */
	public int computeMaskForAll()
	{
		if (trackers != null)
		{
			return 1 << trackers.size();
		}
		else
		{
			return 1;
		}
	}

	/**
	 * Zwraca maskę trackera o podanej nazwie.
	 * @param trackerClass - nazwa trackera
	 * @return maskę lub -1 w razie niepowodzenia
	 */
	public int getFlags(final String trackerClass)
	{
		if (trackers != null && trackerClass != null && trackerClass.length() > 0 && trackers.containsKey(trackerClass))
		{
			return trackers.get(trackerClass).getId();
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Zatrzymuje wszystkie trackery i niszczy obiekty klasy StatisticsManager.
	 */
	public void shutdown()
	{
		synchronized (this)
		{
			if (trackers != null)
			{
				for (Tracker tracker : trackers.values())
				{
					tracker.onTrackingStop();
				}

				trackers = null;
			}
		}

		if (handler != null)
		{
			handler.invalidate();
		}
	}

}
