/*
 * Finds airports for a route screen in two ways: by asking the server through a ProtocolRequest
 * session, or by matching against an airport list loaded from UserStore into static vectors that
 * every instance shares. Results go into the model under RouteScreen keys, and the parent screen
 * is told through onItemEvent codes: 11 for a single address, 10 for a candidate list and 6 for an
 * error. Server replies arrive in onItem, which branches on the session's request code.
 * confirmSelection and commitSelection set awaitingChoice, which decides whether a later single
 * result is recorded as a city entry. Other helpers complete typed input from favorites and recent
 * stops, and rank airports by distance to the latest stored fix.
 */
package unnamed;

import java.util.Vector;

public final class AirportSearch extends NetworkModel
{
    /**
     * Server session created in the constructor with this model as its listener; reset releases
     * its resources.
     */
    public ProtocolRequest session;
    /**
     * Limit used by suggest when the query is empty, compared against a scaled distance from the
     * current fix.
     */
    public long searchRadius;
	/**
	 * Holds the last percent passed to onProgress.
	 */
	public int selectedIndex;
	/**
	 * Set when the server returned several candidates or when confirmSelection sent one; while it
	 * is true, a single result for request code 13 is also stored through UserStore.addCityEntry.
	 */
	public boolean awaitingChoice = false;
	/**
	 * Parallel to airportNames: index i here is the Location whose display name is at index i
	 * there; both are filled together by loadAirports.
	 */
	public static Vector airports;
	public static Vector airportNames;
	/**
	 * Guards lazy loading and clearing of the two shared vectors.
	 */
	public static Object lock = new Object();

    public AirportSearch(ScreenState parentScreen)
    {
        super(parentScreen);
        searchRadius = 264000L;
        session = new ProtocolRequest(this, AppInfo.getInstance());
    }

    /**
     * Handles a session reply, where i is the status, and ignores every reply while
     * ProtocolRequest.pending is set.
     */
    public final void onItem(TxNode xmlnode, int i)
    {
        if (ProtocolRequest.pending)
            return;
        // The branch is chosen by the session's request code, read through a ProtocolSession cast.
        int type = ((ProtocolSession) (session)).defaultCode;
        switch (type)
        {
        case 13: // '\r'
            if (i == 64)
            {
                // Exactly one child becomes the address directly; any other count, including zero,
                // is offered to the parent as a list.
                if (session.children.size() == 1)
                {
                    Location loc = (Location)session.children.elementAt(0);
                    put(RouteScreen.addressKey, loc);
                    parent.onItemEvent(this, 11);
                    if (awaitingChoice)
                    {
                        // Only a pick that follows an earlier list or confirmation is recorded,
                        // because awaitingChoice is still true from that step.
                        UserStore.addCityEntry(loc);
                    }
                    awaitingChoice = false;
                } 
                else
                {
                    put(RouteScreen.listKey, session.children);
                    parent.onItemEvent(this, 10);
					awaitingChoice = true;
                }
            } 
            else
            if (i == 65)
            {
                put(RouteScreen.errorKey, session.label);
                parent.onItemEvent(this, 6);
				awaitingChoice = false;
            } 
            else
            {
                // With a null location, showResult takes its else branch and removes the route and
                // error keys.
                showResult((new StringBuffer()).append("AC : Unhandled status = ").append(i).toString(), null);
				awaitingChoice = false;
            }
            break;

        // Same handling as code 13, except that awaitingChoice is left unchanged, no city entry is
        // recorded, and other statuses are ignored.
        case 15: // '\017'
            if (i == 64)
            {
                if (session.children.size() == 1)
                {
                    Location location = (Location)session.children.elementAt(0);
                    put(RouteScreen.addressKey, location);
                    parent.onItemEvent(this, 11);
                } 
                else
                {
                    put(RouteScreen.listKey, session.children);
                    parent.onItemEvent(this, 10);
                }
            } else
            if (i == 65)
            {
                put(RouteScreen.errorKey, session.label);
                parent.onItemEvent(this, 6);
            }
            break;

        case 22: // '\026'
            // Both raw arrays must be present; the version is saved before the city data.
            if (i == 64 && session.rawInts != null && session.rawBytes != null)
            {
                UserStore.saveCitiesVersion(session.rawInts);
                UserStore.saveCities(session.rawBytes);
            }
            break;

        default:
			break;
        }
    }

	/**
	 * Stores the percent in selectedIndex and tells the parent with event -6.
	 */
	public final void onProgress(int percent)
	{
		selectedIndex = percent;
		parent.onItemEvent(this, -6);
	}

    public final void reset()
    {
        session.releaseResources();
    }

    private void showResult(String s, Location loc)
    {
        // A location counts only if its latitude or longitude is nonzero, so (0,0) is handled like
        // null.
        if (loc != null && (loc.latitudeE5 != 0 || loc.longitudeE5 != 0))
        {
            put(RouteScreen.errorKey, s);
            put(RouteScreen.routeKey, loc);
        } else
        {
            remove(RouteScreen.routeKey);
            remove(RouteScreen.errorKey);
        }
    }

    public final void searchFromCurrentLocation()
    {
        String s1 = (String)get(RouteScreen.airportQueryKey);
        int ai[] = getCurrentCoordinates();
        // The query string is sent twice, with the current coordinates, which are (0,0) when no
        // fix is stored.
        session.sendSelection(s1, s1, ai[0], ai[1]);
    }

	/**
	 * Local lookup with no server call: a single match sets the address (event 11), several become
	 * a list (event 10), and none puts the alert text under the error key (event 6).
	 */
	public final void selectAirport()
	{
		String airportName = (String)get(RouteScreen.airportQueryKey);
		Vector matchedAirports = findAirports(airportName);
		if (matchedAirports != null && matchedAirports.size() == 1)
		{
			put(RouteScreen.addressKey, matchedAirports.elementAt(0));
			parent.onItemEvent(this, 11);
		}
		else if (matchedAirports != null && matchedAirports.size() > 1)
		{
			put(RouteScreen.listKey, matchedAirports);
			parent.onItemEvent(this, 10);
		}
		else
		{		
			String alertS = "Sorry, please input correct airport code or name.";
			put(RouteScreen.errorKey, alertS);
			parent.onItemEvent(this, 6);					
		}
	}

    public static void loadAirports()
    {
		// Loads at most once: the vectors are filled only while airports is null, and they stay
		// null if UserStore.loadAirport returns null.
		synchronized (lock)
		{
			if (airports == null)
			{
				TxNode airp = UserStore.loadAirport();
				if (airp != null)
				{
					airports = new Vector(airp.getChildCount());
					airportNames = new Vector(airp.getChildCount());
					for (int i = 0; i < airp.getChildCount(); i++)
					{
						Location loc = Location.deserialize(airp.getChild(i));
						airports.addElement(loc);
						// The name for child i is read with getMessage(i + 1), one past the child
						// index.
						String name = airp.getMessage(i + 1);
						airportNames.addElement(name);
					}
				}
			}
		}
    }

	public static void clearAirports()
	{
		// Empties the shared vectors under the lock and drops the airports reference, so the next
		// loadAirports call, which checks only airports, reloads from UserStore.
		synchronized (lock)
		{
			if (airports != null)
			{
				airports.removeAllElements();
				airports = null;
			}
			if (airportNames != null)
			{
				airportNames.removeAllElements();
				airports = null;
			}
		}
	}

	/**
	 * Tries an exact name match first and then an address prefix match; each pass stops at its
	 * first hit, so the result holds zero or one Location.
	 */
	private Vector findAirports(String input)
	{
		loadAirports();
		// This local shadows the static field, so the static list is reached as
		// AirportSearch.airports below.
		Vector airports = new Vector();
		for (int i = 0; i < airportNames.size(); i++)
        {
			String name = (String)airportNames.elementAt(i);
			if (name.equals(input))
			{
				airports.addElement(AirportSearch.airports.elementAt(i));
				break;
			}
		}
		if (airports.size() == 0)
		{
			for (int j = 0; j < AirportSearch.airports.size(); j++)
			{
				Location loc = (Location)AirportSearch.airports.elementAt(j);
				if (loc.address != null && loc.address.startsWith(input))
				{
					airports.addElement(loc);
					break;
				}
			}
		}
        return airports;
	}

    /**
     * Returns up to i display strings of the form name:description for airports whose name or
     * address starts with s, nearest first when a fix is known.
     */
    public final Vector suggest(String s, int i)
    {
		//create the vector, if needed
		loadAirports();
		
        //prefer the provider's cached location
        PersistentState fix = null;
        // The first sample from LocationManager is preferred; UserStore's latest fix is used only
        // when there is none.
        Vector cache = LocationManager.getInstance().getSamples(1);
        if (cache != null && cache.size() > 0)
            fix = (PersistentState)cache.firstElement();
		
		//get the latest fix, if we don't have a recent one
        if (fix == null)
            fix = UserStore.getLatestFix();
        Vector foundAirports = new Vector();
        for (int j = 0; j < airports.size(); j++)
        {
            Location loc = (Location)airports.elementAt(j);
            String name = (String)airportNames.elementAt(j);
            if (!name.startsWith(s) && !loc.address.startsWith(s))
				continue;
			if (fix != null)
			{
				// X2 is the squared planar distance in E5 units and is used only for ordering; for
				// example, a fix at (100,200) and an airport at (103,204) give 9+16=25.
				long X2 = ((long) fix.kind - loc.latitudeE5) * ((long) fix.kind - loc.latitudeE5) + ((long) fix.subKind - loc.longitudeE5)* ((long) fix.subKind - loc.longitudeE5);
				long realDistance = Geometry.distance(fix.kind, fix.subKind, loc.latitudeE5, loc.longitudeE5);
				// An empty prefix matches every airport, so only then are airports dropped whose
				// distance, multiplied by 29919 and shifted right by 13 (divided by 8192), exceeds
				// searchRadius.
				if (s.length() == 0 && (realDistance * 29919L) >> 13 > searchRadius)
				{
					continue;
				}
				boolean found = false;
				// Insertion sort on the index list: the new index goes before the first kept
				// airport that is farther away, and ties go after the existing entries.
				for (int k = 0; k < foundAirports.size(); k++)
				{
					Integer ix = (Integer)foundAirports.elementAt(k);
					int index = ix.intValue();
					Location foundLoc = (Location)airports.elementAt(index);
					long X1 = ((long) fix.kind - foundLoc.latitudeE5) * ((long) fix.kind - foundLoc.latitudeE5) + ((long) fix.subKind - foundLoc.longitudeE5) * ((long) fix.subKind - foundLoc.longitudeE5);
					if (X2 < X1)
					{
						foundAirports.insertElementAt(new Integer(j), k);
						found = true;
						break;
					}
				}
				if (!found)
				{
					foundAirports.addElement(new Integer(j));
				}
			}
			else
			{
				// Without a fix, matches are kept in list order.
				foundAirports.addElement(new Integer(j));
			}
        }
        Vector airportEntries = new Vector();
        for (int i1 = 0; i1 < foundAirports.size(); i1++)
        {
            Integer i2 = (Integer)foundAirports.elementAt(i1);
            int k1 = i2.intValue();
            Location airport = (Location)airports.elementAt(k1);
            String name = (String)airportNames.elementAt(k1);
            String airportEntry = (new StringBuffer()).append(name).append(":").append(AppInfo.describeLocation(airport)).toString();
            // Any '@' in the entry is shown as a comma.
            airportEntries.addElement(airportEntry.replace('@', ','));
            // Stops after i entries; when i is 0 or less this check never fires and every match is
            // returned.
            if (i1 == i - 1)
                break;
        }

        return airportEntries;
    }

    /**
     * Reads the fix's kind and subKind, which the rest of the class compares with latitudeE5 and
     * longitudeE5; both are 0 when no fix is stored.
     */
    private static int[] getCurrentCoordinates()
    {
        int x = 0;
        int y = 0;
        
        PersistentState fix = UserStore.getLatestFix();
        if (fix != null)
        {
            x = fix.kind;
            y = fix.subKind;
        }
        return new int[] {x, y};
    }

    /**
     * Sends the address already stored in the model and marks that a choice is pending.
     */
    public final void confirmSelection()
    {
	    awaitingChoice = true;
        Location loc = (Location)get(RouteScreen.addressKey);
        session.sendFrame(loc);
    }

	/**
	 * Sends the stored address along with the save flag and clears the pending choice.
	 */
	public final void commitSelection(boolean save)
	{
	    awaitingChoice = false;
		Location loc = (Location)get(RouteScreen.addressKey);
        session.sendFrame(loc, save);
	}

    /**
     * Returns the RouteScreen state codes that start with s, in array order; null or empty input
     * gives an empty vector.
     */
    public static Vector findMatchingNames(String s)
    {
        Vector matchingNames = new Vector();
        if (s == null || s.length() == 0)
            return matchingNames;
        for (int j = 0; j < RouteScreen.stateCodes.length; j++)
        {
            String stateCode = RouteScreen.stateCodes[j];
            if (stateCode.startsWith(s))
                matchingNames.addElement(stateCode);
        }

        return matchingNames;
    }
	
    /**
     * Keeps resultsCount+1 slots sorted by Manhattan distance in E5 units from the current fix;
     * the seeding loop reads cities 0 to resultsCount, so the list must hold at least
     * resultsCount+1 entries.
     */
    public final Vector getNearestAirports(int resultsCount)
    {
        int ai[] = getCurrentCoordinates();
        int x = ai[0];
        int y = ai[1];
        Vector newairports = new Vector();
        int nearestairports[] = new int[resultsCount + 1];
        Vector countryAirports = UserStore.getCities();
        if (countryAirports == null || countryAirports.size() == 0)
            return null;

        int airportdistances[] = new int[resultsCount + 1];
        for (int j = 0; j < resultsCount + 1; j++)
        {
			nearestairports[j] = j;
            Location airport = (Location)countryAirports.elementAt(j);
            airportdistances[j] = Math.abs(airport.latitudeE5 - x) + Math.abs(airport.longitudeE5 - y);
        }

        sortByDistance(airportdistances, nearestairports);
        // Each further city overwrites the last slot, which holds the farthest after sorting, and
        // is sorted back in; with resultsCount 2 and distances [5,9,12], a city at 7 gives [5,9,7]
        // and then [5,7,9].
        for (int i = resultsCount + 1; i < countryAirports.size(); i++)
        {
            Location nextairport = (Location)countryAirports.elementAt(i);
            airportdistances[resultsCount] = Math.abs(nextairport.latitudeE5 - x) + Math.abs(nextairport.longitudeE5 - y);
            nearestairports[resultsCount] = i;
            sortByDistance(airportdistances, nearestairports);
        }

        // Looks for an entry with a nonempty city to use as a favorite airport.
        Vector favairports = UserStore.emptyList();
        Location favairport = null;
        boolean inlist = false;
        if (favairports != null && favairports.size() > 0)
        {
            int index = 0;
            for (; index < favairports.size() - 1; index++)
            {
                favairport = (Location)favairports.elementAt(index);
                if (favairport != null && favairport.city != null && !favairport.city.equals(""))
                    break;
            }

        }
        // With no usable favorite, inlist starts true, so nothing is inserted below.
        if (favairport == null || favairport.city == null || favairport.city.equals(""))
            inlist = true;
        for (int k = 0; k < resultsCount; k++)
        {
            Location airport = (Location)countryAirports.elementAt(nearestairports[k]);
            if (favairport != null && favairport.city.equals(airport.city))
                inlist = true;
            newairports.addElement(countryAirports.elementAt(nearestairports[k]));
        }

        // If the favorite is not among the nearest, the farthest result is dropped and the
        // favorite is put first, so the size stays resultsCount.
        if (favairport != null && !inlist)
        {
            newairports.removeElementAt(newairports.size() - 1);
            newairports.insertElementAt(favairport, 0);
        }
        return newairports;
    }

    /**
     * Bubble sort that orders distances ascending and swaps places in lockstep; equal distances
     * keep their order.
     */
    private static void sortByDistance(int distances[], int places[])
    {
        for (int i = distances.length - 1; i >= 0; i--)
        {
            for (int j = 0; j < i; j++)
            {
                if (distances[j] > distances[j + 1])
                {
                    int temp = distances[j];
                    distances[j] = distances[j + 1];
                    distances[j + 1] = temp;
                    temp = places[j];
                    places[j] = places[j + 1];
                    places[j + 1] = temp;
                }
            }

        }

    }
	
	/**
	 * Returns cities whose city field starts with s, nearest first; empty input gives an empty
	 * vector, and a missing or empty city list gives null.
	 */
	public final Vector findByCodePrefix(String s)
	{
		Vector tempairports = new Vector();
        if (s == null || s.length() == 0)
            return tempairports;

        Vector countryAirports = UserStore.getCities();
        if (countryAirports == null || countryAirports.size() == 0)
            return null;
		
		// the list is ordered, so matches are contiguous
		boolean found = false;
        for (int i = 0; i < countryAirports.size(); i++)
		{
			Location airport = (Location)countryAirports.elementAt(i);
			String city = airport.city;
			if (city.startsWith(s))
			{
				found = true;
				tempairports.addElement(airport);
			}
			else if (found)
				break;
		}
		
        Vector ret = new Vector();
        
		if (tempairports.size() > 0)
        {
	        int ai[] = getCurrentCoordinates();
	        int x = ai[0];
	        int y = ai[1];
        	// If either coordinate is 0, the matches are returned in list order without distance
        	// sorting.
        	if (x == 0 || y == 0) return tempairports;
	        int airportdistances[] = new int[tempairports.size()];
			int nearestairports[] = new int[tempairports.size()];
			for (int j = 0; j < airportdistances.length; j++)
	        {
				nearestairports[j] = j;
	            Location airport = (Location)tempairports.elementAt(j);
	            airportdistances[j] = Math.abs(airport.latitudeE5 - x) + Math.abs(airport.longitudeE5 - y);
	        }

	        sortByDistance(airportdistances, nearestairports);

			for (int i = 0; i < airportdistances.length; i++)
			{
				ret.addElement(tempairports.elementAt(nearestairports[i]));
			}
			
        }

        return ret;		
	}

    /**
     * Looks for a favorite, then a recent stop, whose address equals "source AT destination" in
     * either order, and returns its city, region and extraB, or an empty vector.
     */
    public final Vector findRouteBetween(String source, String destination)
    {
        Vector result = new Vector();
        if (source == null || source.length() == 0)
            return result;
        if (destination == null || destination.length() == 0)
            return result;
        String route1 = (new StringBuffer()).append(source).append(" AT ").append(destination).toString();
        String route2 = (new StringBuffer()).append(destination).append(" AT ").append(source).toString();
        Vector favList = UserStore.getFavorites();
        if (favList != null)
        {
            for (int i = 0; i < favList.size(); i++)
            {
                FavoritePlace point = (FavoritePlace)favList.elementAt(i);
                Location loc = toAirport(point);
				if (point.kind == 2) continue;
                // Only the stored address is upper-cased, so source and destination match only if
                // they are already upper case.
                if (loc.address != null && loc.address.toUpperCase().indexOf(" AT ") != -1 && (loc.address.toUpperCase().equals(route1) || loc.address.toUpperCase().equals(route2)))
                {
                    result.addElement(loc.city);
                    result.addElement(loc.region);
                    result.addElement(loc.extraB);
                    return result;
                }
            }

        }
        favList = UserStore.getRecentStops();
        if (favList != null)
        {
            for (int i = 0; i < favList.size(); i++)
            {
                FavoritePlace point = (FavoritePlace)favList.elementAt(i);
                Location loc = toAirport(point);
				if (point.kind == 2) continue;
                if (loc.address != null && loc.address.toUpperCase().indexOf(" AT ") != -1 && (loc.address.toUpperCase().equals(route1) || loc.address.toUpperCase().equals(route2)))
                {
                    result.addElement(loc.city);
                    result.addElement(loc.region);
                    result.addElement(loc.extraB);
                    return result;
                }
            }

        }
        return result;
    }

	/**
	 * Returns the text that would complete s from the first matching favorite or recent stop, or
	 * "" when none matches.
	 */
	public final String completeName(String s)
	{
        if (s == null || s.length() < 1)
            return "";
        Vector airports = UserStore.getFavorites();
        if (airports != null)
        {
            for (int i = 0; i < airports.size(); i++)
            {
                FavoritePlace point = (FavoritePlace)airports.elementAt(i);
                Location loc = toAirport(point);
				if (point.kind == 2) continue;
                if (loc.address != null)
                {
                    String trimmedCode = matchSuffix(s, loc.address);
                    // An empty remainder, from an exact match, is skipped so the search goes on.
                    if (trimmedCode != null && trimmedCode.length() > 0)
                    {
                        return trimmedCode;
                    }
                }
            }

        }
        airports = UserStore.getRecentStops();
        if (airports != null)
        {
            for (int i = 0; i < airports.size(); i++)
            {
                FavoritePlace point = (FavoritePlace)airports.elementAt(i);
                Location loc = toAirport(point);
				if (point.kind == 2) continue;
                if (loc.address != null)
                {
                    String trimmedCode = matchSuffix(s, loc.address);
                    if (trimmedCode != null && trimmedCode.length() > 0)
                    {
                        return trimmedCode;
                    }
                }
            }

        }
        return "";
    }

    /**
     * Completes an address whose first word is a number; when nothing applies, the result is [""]
     * and otherwise [rest, city, region, extraB].
     */
    public final Vector completeInput(String source)
    {
        Vector result = new Vector();
        if (source == null || source.length() < 1)
        {
            result.addElement("");
            return result;
        }
        String loopCode = source;
        int index = source.indexOf(' ');
        // The split happens only at a space after the first character, so input with a leading
        // space stays whole, fails to parse and returns [""].
        if (index > 0)
            loopCode = source.substring(0, index);
        try
        {
            // Anything that does not parse as an int, including a number out of int range, ends
            // the search with [""].
            Integer.parseInt(loopCode);
        }
        catch (Exception ex)
        {
            result.addElement("");
            return result;
        }
        Vector favList = UserStore.getFavorites();
        if (favList != null)
        {
            for (int i = 0; i < favList.size(); i++)
            {
                FavoritePlace point = (FavoritePlace)favList.elementAt(i);
                Location loc = toAirport(point);
                if (point.kind == 2) continue;
                // For an address "12 Main St", upper case "12 MAIN ST" starts with the input "12
                // MA", and the rest is taken from the original text at index 5, giving "in St";
                // route addresses containing " AT " are excluded.
                if (loc.address != null && loc.address.toUpperCase().startsWith(source) && loc.address.toUpperCase().indexOf(" AT ") == -1)
                {
                    loopCode = loc.address;
                    String trimmedCode = loopCode.substring(source.length());
                    result.addElement(trimmedCode);
                    result.addElement(loc.city);
                    result.addElement(loc.region);
                    result.addElement(loc.extraB);
                    return result;
                }
            }

        }
        favList = UserStore.getRecentStops();
        if (favList != null)
        {
            for (int i = 0; i < favList.size(); i++)
            {
                FavoritePlace point = (FavoritePlace)favList.elementAt(i);
                Location loc = toAirport(point);
				if (point.kind == 2) continue;
                if (loc.address != null && loc.address.toUpperCase().startsWith(source) && loc.address.toUpperCase().indexOf(" AT ") == -1)
                {
                    loopCode = loc.address;
                    String trimmedCode = loopCode.substring(source.length());
                    result.addElement(trimmedCode);
                    result.addElement(loc.city);
                    result.addElement(loc.region);
                    result.addElement(loc.extraB);
                    return result;
                }
            }

        }
        if (result.size() == 0)
            result.addElement("");
        return result;
    }


	/**
	 * For "X AT Y" addresses either side may match s; otherwise the text after the first space is
	 * tried, so "12 MAIN ST" with s "MA" gives "IN ST". The comparison is case sensitive.
	 */
	private static String matchSuffix(String s, String loopcode)
	{
		if (loopcode.toUpperCase().indexOf(" AT ") != -1)
		{
			int atindex = loopcode.toUpperCase().indexOf(" AT ");
			String part1 = loopcode.substring(0, atindex);
			String part2 = loopcode.substring(atindex + " AT ".length());
			if (part1.startsWith(s))
			{
				return part1.substring(s.length());
			}
			else if (part2.startsWith(s))
			{
				return part2.substring(s.length());
			}
		}
		else
		{
			String part1 = loopcode.substring(loopcode.toUpperCase().indexOf(' ') + 1);
			if (part1.startsWith(s))
			{
				return part1.substring(s.length());
			}
		}
		return "";
	}

	/**
	 * Kinds other than 0 and 2 use the stop point; kinds 0 and 2 use the address of the nested
	 * poi, and a null place gives null.
	 */
	private static Location toAirport(FavoritePlace p)
	{
		if (p == null) return null;
		Location loc;
		if (p.kind != 0 && p.kind != 2)
			loc = p.stopPoint;
		else
			loc = p.poi.poi.address;
		return loc;
	}

	/**
	 * While a request is pending, alerts are suppressed and 0 is returned; otherwise the call goes
	 * to the superclass.
	 */
	public final long showAlert(TxNode note, int showFlam)
	{
	    if (ProtocolRequest.pending) {
		    return (0L);
		}
		long retvalue = super.showAlert(note, showFlam);
		return (retvalue);
	}

}
