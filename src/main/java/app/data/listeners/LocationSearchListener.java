package app.data.listeners;

import com.syviria.tp.models.City;

import java.util.ArrayList;

/**
 * Hears the result of a city search: the request id, the cities found, and how it went.
 */
public interface LocationSearchListener {

	enum SearchError {
		UNKNOWN, FOUND, NOT_FOUND, NETWORK_ERROR
	}

	void onSearchResult(int requestId, ArrayList<City> cities, SearchError error);
}
