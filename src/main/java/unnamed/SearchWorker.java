/*
 * Runs text searches on its own thread for whatever text was queued last. enqueue pushes text onto
 * the shared pending vector and wakes the thread; run waits on that vector, takes the newest
 * entry, drops the rest, searches according to mode and hands the results to a callback. The
 * constructor used decides which source and callback are set, so it must match the mode.
 */
package unnamed;

import java.util.Vector;

/**
 * Background typing thread. Takes the latest queued text and runs the search
 * on a worker thread, returning results to the UI via callback.
 */
public final class SearchWorker extends Thread {
    public boolean running = false;
    public RouteScreen listener;
    public AirportSearch searchSource;
    public SearchController uiCallback;
    public SearchHandler searchHandler;
    public String query = "";
    public Vector pending = new Vector();
    public Vector results = new Vector();
    public int mode;

    /**
     * Sets the source and listener that modes 1, 4 and 5 use; uiCallback and searchHandler stay
     * null.
     */
    public SearchWorker(RouteScreen listener, AirportSearch searchSource, int mode) {
        this.listener = listener;
        this.searchSource = searchSource;
        this.mode = mode;
    }

    /**
     * Sets the handler and callback that mode 10 uses; listener and searchSource stay null.
     */
    public SearchWorker(SearchController uiCallback, SearchHandler searchHandler, int mode) {
        this.uiCallback = uiCallback;
        this.searchHandler = searchHandler;
        this.mode = mode;
    }

    /**
     * Loops only while running is true, so running must be set before the thread starts or run
     * returns at once.
     */
    public final void run() {
        while (running) {
            try {
			// Wait for more text
            synchronized (pending) {
				// Waiting inside a loop rechecks the size after each wake, so a notify from
				// stopWorker with nothing queued ends the wait through the running check.
				while (pending.size() == 0) {
					try {
						pending.wait();
					} catch (InterruptedException ex) {
					}
					if (!running) {
						break;
					}
				}

               	if (!running) {
                    break;
               	}

                // Replace the current search text with the latest
				if (pending.size() > 0) {
					// enqueue inserts at index 0, so element 0 is the newest: queuing "a", "ab",
					// "abc" before a wake gives [abc, ab, a] and only "abc" is searched.
					query = (String) pending.elementAt(0);
				}
				pending.removeAllElements();
			}

                if (mode == 1) {
                    if (query.equals("")) {
                        results = searchSource.getNearestAirports(5);
                    } else {
                        results = searchSource.findByCodePrefix(query);
                        
                        // Search by city name too
                        if (results != null &&
                        		results.size() < 5) {
                            // Fewer than five code matches are topped up with saved city entries
                            // that contain the text, skipping any whose address equals one already
                            // in results.
                            Vector cityResults = UserStore.getCityEntries();
                            if (cityResults != null) {
	                            for (int i = 0; i < cityResults.size(); i++) {
	                                Location extended = (Location) cityResults.elementAt(i);
	                                if (extended.containsText(query)) {
	                                	boolean add = true;
	                                	for (int j = 0; j < results.size(); j++) {
	                                		Location diffExtended = (Location) results.elementAt(j);
	                                		if (diffExtended.address.equals(extended.address)) {
	                                			add = false;
	                                			break;
	                                		}
	                                	}
	                                	
	                                	if (add) {
	                                        results.addElement(extended);
	                                	}
	                                }
	                            }
                            }
                        }
                    }
                    listener.onSuggestions(results, mode);
                } else if (mode == 4) {
                    results = searchSource.suggest(query, 10);
                    listener.onSuggestions(results, mode);
                } else if (mode == 5) {
                	if (!query.equals("")) {
                		results = AirportSearch.findMatchingNames(query);
                	} else {
                		results.removeAllElements();
                	}
                    listener.onSuggestions(results, mode);
             	} else if (mode == 10) {
                	if (!query.equals("")) {
                		results = searchHandler.suggest(query, 10);
                	} else {
                		results.removeAllElements();
                	}
                	uiCallback.onSuggestions(results, mode);
            	}
            } catch (Throwable ex) {
                // Any failure in a search is logged and the loop goes on to the next text.
                ErrorReporter.Log.log(ex);
            }
		}
	}

    public final void stopWorker() {
        running = false;
        // The notify is needed because run may be blocked in pending.wait with nothing queued.
        synchronized (pending) {
            pending.notify();
        }
    }

    public final void enqueue(String text) {
        synchronized (pending) {
            pending.insertElementAt(text, 0);
            pending.notify();
        }
    }
}
