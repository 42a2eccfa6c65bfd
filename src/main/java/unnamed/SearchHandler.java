package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs searches through a server session and keeps the pages of results.
 */
public final class SearchHandler extends NetworkModel {

    /** Search results vector. Each element is a TxNode representing one page. */
    public static final Object resultsKey = new Object();

    public static final Object hitCountKey = new Object();

    public static final Object selectedIndexKey = new Object();

    public static final Object detailKey = new Object();

    public static final Object listKey = new Object();

    public static final Object itemKey = new Object();

    /** Page count. */
    public static final Object pageCountKey = new Object();

    /** Position. */
    public static final Object positionKey = new Object();

    private ServerSession searchSession;

    /** Items from the latest result, shown first on each page. */
    public Vector cachedItems;

    /** Type-ahead suggestions, loaded from the user store. */
    public Vector suggestions;
    
    public Object lock = new Object();
    
    public boolean resetRequested;
    
	/** Access to cached items by id */
    public static Hashtable itemCache = new Hashtable();

    /** Offers by creation time. */
    public Hashtable offerCache = new Hashtable();
	

    /**
     * Create a SearchHandler.
     * @param parent the parent ScreenState
     */
    public SearchHandler(ScreenState parent) {
        super(parent);
        
        AppInfo info = AppInfo.getInstance();
        searchSession = new ServerSession(this, info);
        
        loadSuggestions();
    }
    
    /**
     * Handles a finished session exchange. Does nothing while a request is still running, then
     * dispatches on the result code and message type and reports to the parent through numbered
     * child events.
     */
    public final void onItem(TxNode callingRecord, int requestId) {
		if (ServerSession.inRequest) {
			return;
		}
		
        // Result codes 73 and 64 both count as success; 65 with message 417, 74 and 81 are the
        // only failure outcomes reported, and any other code is dropped silently.
        if (searchSession.resultCode2 == 73 ||
        		searchSession.resultCode2 == 64) {
			
			// A pending reset is applied only when a successful response arrives, so a failed new
			// search leaves the old pages in place.
			if (resetRequested) {
				reset();
				resetRequested = false;
			}
			
			if (searchSession.messageType == 407) {
				if (searchSession.rootNode != null) { 	// a page, when nodes exist
				
					Vector results = (Vector) get(resultsKey);
					
					// The session's building vector is kept as is, not copied, so a later change
					// to it on the session side shows up here too.
					if (searchSession.buildings != null && searchSession.buildings.size() > 0) {
						cachedItems = searchSession.buildings;
						for (int i = 0; i < searchSession.buildings.size(); i++) {
							cachedItems.elementAt(i);
						}
					}
					if (results == null) {
						results = new Vector();
					}
					results.addElement(searchSession.rootNode);
					
					// Assumes the page count was set before, by reset or an earlier page; if it
					// was never set, the cast unboxes null and throws.
					int pageCount = ((Integer) get(pageCountKey)).intValue();	// update page count
					int pageSize = getPageSize();
					// Adds the pages this response fills, rounded up. For example, 7 children with
					// a page size of 3 give 2 full pages plus 1 partial, so 3 pages are added.
					int moreCount = searchSession.rootNode.getChildCount() / pageSize;
					int leftOver = searchSession.rootNode.getChildCount() % pageSize == 0 ? 0 : 1;
					pageCount += moreCount + leftOver; 
					put(pageCountKey, new Integer(pageCount));
					
					put(resultsKey, results);
					// The hit count comes from the session's mapWidth field as it stands.
					put(hitCountKey, new Integer(searchSession.mapWidth));
					
					if (searchSession.itemList != null && searchSession.itemList.size() > 0) {
						for (int i = 0; i < searchSession.itemList.size(); i++) {
							ReviewSummary entity = (ReviewSummary) searchSession.itemList.elementAt(i);
		         			// The item cache is static, so entries are shared by every handler and
		         			// are cleared by any handler's reset.
		         			itemCache.put(new Long(entity.id), entity);
						}
		     		}
					
					if (searchSession.effectList != null && searchSession.effectList.size() > 0) {
						for (int i = 0; i < searchSession.effectList.size(); i++) { 
							OfferRecord offer = (OfferRecord) searchSession.effectList.elementAt(i);
		         			// Offers are keyed by creation time, so two offers with the same time
		         			// keep only the last one.
		         			offerCache.put(new Long(offer.createdTime), offer);
						}
		     		}
					
					// Must run after the caches are filled and before the parent is told, so the
					// parent sees the filtered cached items and the matching page size.
					rebuildFiltered();
					parent.onItemEvent(this, 6);				

					if (parent instanceof SearchController) {
						SearchController controller = (SearchController) parent;
						if (searchSession.mapHeight > 0) {
							// A zero or negative mapHeight leaves the controller's request id
							// unchanged.
							controller.requestId = searchSession.mapHeight;
						}
					}
				} else { 	// no matches
					put(SearchController.queryKey,
							"No matches found for your search criteria.");
					parent.onItemEvent(this, 16);
				}
			} else if (searchSession.messageType == 406) {
				put(listKey, searchSession.playerInfo);
				parent.onItemEvent(this, 30);				
			} else if (searchSession.messageType == 410) {
				put(selectedIndexKey, new Integer(searchSession.sessionTime));
				
				PoiRatingInfo selectedItem = (PoiRatingInfo) get(SearchController.selectedItemKey);
				// Assumes a selected item was stored under the controller's key; if none was, this
				// throws.
				selectedItem.hasUserRated = true;
				selectedItem.avgRating = searchSession.sessionTime;
				parent.onItemEvent(this, 31);								
			} else if (searchSession.messageType == 408) {
				put(itemKey, searchSession.rankList);
				parent.onItemEvent(this, 32);				
			} else if (searchSession.messageType == 409) {
				put(detailKey, searchSession.statusInfo);
				parent.onItemEvent(this, 33);				
			} else if (searchSession.messageType == 417) {
				parent.onItemEvent(this, 35);				
			}
		} else if (searchSession.messageType == 417 && searchSession.resultCode2 == 65) {
			parent.onItemEvent(this, 36);
		} else if (searchSession.resultCode2 == 74) { 	// no matches
			put(SearchController.queryKey,
					"No matches found for your search criteria.");
			parent.onItemEvent(this, 16);
		} else if (searchSession.resultCode2 == 81) {
			parent.onItemEvent(this, 5);
		}
	}
    
    /**
     * Perform a search with a Location record.
     * @param queryText the query text
     * @param searchZone search zone
     * @param houseNumber numeric filter
     * @param location the location record
     * @param matchMode index search type
     * @param maxResults search result limit
     * @param addMatchType 0 to start a new result list
     * @param entryId entry id
     * @param zoneId zone type to match
     * @param page page number
     */
    public final void searchByRecord(String queryText, int searchZone, int houseNumber,
    		Location location, int matchMode, int maxResults, int addMatchType, int entryId,
    		int zoneId, int page) {
    	
    	// A zero match type starts a new list. The clear is deferred until the response arrives in
    	// onItem.
    	if (addMatchType == 0) {
    		resetRequested = true;
    	} else {
    		resetRequested = false;
    	}
    	
    	searchSession.sendNamedRecord(queryText, searchZone, houseNumber, location, matchMode,
    			maxResults, addMatchType, entryId, zoneId, page);
    }

    /**
     * Perform a search using a location.
     * @param queryText the query text
     * @param searchZone search zone
     * @param houseNumber numeric filter
     * @param location the location to search at
     * @param matchMode index search type
     * @param maxResults maximum number of results
     * @param addMatchType 0 to start a new result list
     * @param entryId entry id
     * @param zoneId zone type to match
     * @param page page number
     */
    public final void searchByEntry(String queryText, int searchZone, int houseNumber,
    		Coords location, int matchMode, int maxResults, int addMatchType,
    		int entryId, int zoneId, int page) {
    	
    	// A null location drops the request and leaves the reset flag untouched.
    	if (location == null) {
    		return;
    	}
    	
    	if (addMatchType == 0) {
    		resetRequested = true;
    	} else {
    		resetRequested = false;
    	}
    	
        int zone = location.leg.getId();
        int x = location.segmentIndex;
        int y = location.pointIndex;
        int height =  location.offset;
        int timeZone = location.partIndex;
        int land = location.getLatitude();
        int eventType = location.getLongitude();
    	
        searchSession.sendExtendedRecord(queryText, searchZone, houseNumber,
        	matchMode, maxResults, addMatchType,
            zone, x, y, timeZone, height, land, eventType, entryId, zoneId, page);
    }

    /**
     * Stores the position and requests it for the given id.
     * @param id the item id
     * @param position the position
     */
    public final void requestPosition(long id, int position) {
        put(positionKey, new Integer(position));
        searchSession.sendCount(id, position);
    }

    public final void requestItem(long id) {
        searchSession.sendTime(id);
    }

    public final void requestRange(long id, int start, int count) {
        searchSession.sendRange(id, start, count);
    }

    public final void requestValue(long id, int value) {
        // The int value is widened to long without changing it.
        searchSession.sendPair(id, (long) value);
    }
    
    /**
     * Perform a search using the coordinates of a Location record.
     * 
     * @param queryText the query text
     * @param searchZone search zone
     * @param houseNumber numeric filter
     * @param zone zone code
     * @param location the location record
     * @param matchMode index search type
     * @param maxResults number of results
     * @param addMatchType 0 to start a new result list
     * @param entryId entry id
     * @param zoneId zone type to match
     * @param page page number
     */
    public final void searchByRecordAt(String queryText, int searchZone, int houseNumber, 
    		int zone, Location location, int matchMode, int maxResults,
    		int addMatchType, int entryId, int zoneId, int page) {

    	if (location == null) {
    		return;
    	}
    	
    	if (addMatchType == 0) {
    		resetRequested = true;
    	} else {
    		resetRequested = false;
    	}

        int x = location.latitudeE5;
        int y = location.longitudeE5;
		
        searchSession.sendExtendedRecord(queryText, searchZone, houseNumber, 
        	matchMode, maxResults, addMatchType,
            zone, 0, 0, 0, 0, x, y, entryId, zoneId, page);
    }
    
    /**
     * Stops any searches in progress.
     */
    public final void stop() {
        searchSession.releaseResources();
    }

    /**
     * Gets a vector of previous searches which begin with the specified text.
     * @param partialWord the text to find in matching previous searches
     * @return the Strings of matching elements
     */
    private static Vector findHistoryMatches(String partialWord) {
        Vector items = new Vector();
        // A null or empty prefix matches nothing, not everything.
        if ((partialWord == null) || (partialWord.length() < 1)) {
            return items;
        }
        Vector history = UserStore.getSearchWords();
        if (history != null) {
            if (history.size() > 0) {
                for (int i = 0; i < history.size(); i++) {
                    String item = (String) history.elementAt(i);
                    // Entries containing '@' are never offered. Only the entry is upper-cased, so
                    // a prefix that contains lower-case letters never matches.
                    int index = item.indexOf('@');
                    if ((index == -1) &&
                        (item.toUpperCase().startsWith(partialWord))) {
                        items.addElement(item);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Empty the results.
     */
    private void reset() {
        if (cachedItems != null) {
        	cachedItems.removeAllElements();
        	cachedItems = null;
        }
        itemCache.clear();
        offerCache.clear();
        
        // Puts the page count back to 0 so the next page adds to a known value.
        put(pageCountKey, new Integer(0));
        put(resultsKey, new Vector());
    }
        
    /**
     * Get the items of one page of results.
     * @param height index of the page
     * @return the items of the page
     */
    public final Vector getPageItems(int height) {
        return buildPage(height, true);
    }

    /**
     * The first argument is a flat cell index: the quotient by searchCols selects the page and the
     * remainder selects the slice within it. For example, with 3 columns, index 7 means page 2,
     * slice 1.
     */
    private Vector buildPage(int halfWorldSize, boolean addPrimaryIfDualSize) {
    	
        Vector items = new Vector();
        int page = halfWorldSize / SearchController.columnCount;
        Vector results = (Vector) get(resultsKey);
        int size = getPageSize();
        
        if (addPrimaryIfDualSize && cachedItems != null && cachedItems.size() > 0) {
            // When cached items exist, each cell begins with one of them, picked round-robin by
            // cell index.
            items.addElement(cachedItems.elementAt(halfWorldSize % cachedItems.size()));
        }

        // Throws if the page has not been loaded yet; callers must stay within the loaded pages.
        TxNode results2 = (TxNode) results.elementAt(page);
        int itemHalfWorld = size * (halfWorldSize % SearchController.columnCount);
        for (int i = itemHalfWorld; (i < itemHalfWorld + size) &&
                (i < results2.getChildCount()); i++) {
            TxNode attribute = results2.getChild(i);
            
            PoiRatingInfo item = PoiRatingInfo.deserialize(attribute);
            items.addElement(item);
        }
        return items;
    }
    
    /**
     * One slot per row goes to a cached item whenever any exist, so the page size shrinks by one.
     */
    public final int getPageSize() {
    	int size;
    	size =  SearchController.itemsPerRow;
        if (cachedItems != null && cachedItems.size() > 0) {
            size = SearchController.itemsPerRow - 1;
        }
        return size;
    }
    
    public final void addOffer(OfferRecord offer) {
    	searchSession.sendHandle(offer);
	}
    
    // Keep only the cached items that match an offer of the latest result
    private void rebuildFiltered() {
		// Each cached item stays once for each offer with a matching time; if no offer matches,
		// the cached list becomes empty but not null.
		if (cachedItems != null && searchSession.effectList != null) {

			Vector results = new Vector();
			
			int size = searchSession.effectList.size();
			int results2Size = cachedItems.size();
			
			for (int i = 0; i < size; i++) { 
				OfferRecord offer = (OfferRecord) searchSession.effectList.elementAt(i);

				for (int k = 0; k < results2Size; k++) { 
					PoiRatingInfo item = (PoiRatingInfo) cachedItems.elementAt(k);
					if (item.updateTime == offer.createdTime) {
						results.addElement(item);
					}
				}
			}
	        			
			cachedItems = results;
     	}
	}

	public final void refresh() { 
		if (parent instanceof SearchController) {
			SearchController controller = (SearchController) parent;
			// In mode 3 a search in progress is left running.
			if (controller.mode == 3) { 
				return;
		    }
	   	}
		        
		// Stop any search in progress
		if (searchSession != null) {
			stop();
		}
	}
  
    /**
     * Gets a vector of type-ahead suggestions from previous searches and brand names.
     * 
     * @param text the text to find in matching names
     * @param max_searched maximum number of suggestions
     * @return the Strings of matching elements
     */
	public final Vector suggest(String text, int max_searched) {
		// suggestions from the users database
		Vector items;

		items = findHistoryMatches(text);
		// History matches come first; brand names only fill up to the limit. The history results
		// alone may exceed the limit.
		if (items.size() >= max_searched) {
			return items;
		}

		// If the brand-name store returns null, the load throws partway and suggestions stays an
		// empty vector.
		if (suggestions == null) {
			loadSuggestions();
		}

		for (int i = 0; i < suggestions.size(); i++) {
			String item = (String) suggestions.elementAt(i);
			if (item.startsWith(text)) {
				if (items.contains(item)) {
					continue;
				}
				items.addElement(item);
			}
			if (items.size() >= max_searched) {
				break;
			}
		}
		return items;
	}
    
	/**
	 * The lock keeps the list from being loaded twice when called from both the constructor and a
	 * worker thread.
	 */
	private void loadSuggestions() {
		synchronized (lock) {
			if (suggestions == null) {
				suggestions = new Vector();

				TxNode columns = UserStore.loadBrandNames();

				suggestions = new Vector(columns.getChildCount());
				for (int i = 0; i < columns.getChildCount(); i++) {
					TxNode column = columns.getChild(i);
					suggestions.addElement(column.getMessage(0));
				}
			}
		}
	}
}
