/*
 * Passes the user's recent stops, favorites and favorite categories to TrackRecordCodec and
 * handles its reply. refresh sorts each list into three groups by flags and hands all nine groups,
 * with the last stored time, to the codec. For request code 413 with status 64, onItem stores the
 * new timestamp, merges the returned lists through Dispatcher and reports event 1; other statuses
 * report event 2. Static helpers filter places by name and describe a place's location.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PlaceSearcher extends NetworkModel {
    private TrackRecordCodec loader;

    public PlaceSearcher(ScreenState taskBarCallback) {
        super(taskBarCallback);
        loader = new TrackRecordCodec(this, AppInfo.getInstance());
    }

    /**
     * Flags 1, 3 and 2 go to the first, second and third outputs; places with any other flag are
     * left out.
     */
    private static void splitByType(Vector allPlaces, Vector type1Out,
                                    Vector type2Out, Vector type3Out) {
        for (int i = 0; i < allPlaces.size(); i++) {
            FavoritePlace place = (FavoritePlace) allPlaces.elementAt(i);
            if (place.flags == 1) {
                type1Out.addElement(place);
            } else if (place.flags == 3) {
                type2Out.addElement(place);
            } else if (place.flags == 2) {
                type3Out.addElement(place);
            }
        }
    }

    public final void refresh() {
        Vector recentType1 = new Vector();
        Vector recentType2 = new Vector();
        Vector recentType3 = new Vector();
        Vector favoriteType1 = new Vector();
        Vector favoriteType2 = new Vector();
        Vector favoriteType3 = new Vector();

        Vector recentPlaces;
        splitByType(recentPlaces = UserStore.getRecentStops(),
                recentType1, recentType2, recentType3);

        Vector favoritePlaces;
        splitByType(favoritePlaces = UserStore.getFavorites(),
                favoriteType1, favoriteType2, favoriteType3);

        Vector categoryType1 = new Vector();
        Vector categoryType2 = new Vector();
        Vector categoryType3 = new Vector();
        // Categories with flag 1 go to the first group, flag 2 to the second, and flags 3, 7 or 4
        // to the third; any other flag is left out.
        Vector categories = UserStore.getFavCategories();

        for (int i = 0; i < categories.size(); i++) {
            PacketHeader category = (PacketHeader) categories.elementAt(i);
            if (category.flags == 1) {
                categoryType1.addElement(category);
            } else if (category.flags == 2) {
                categoryType2.addElement(category);
            } else if (category.flags == 3 || category.flags == 7
                    || category.flags == 4) {
                categoryType3.addElement(category);
            }
        }

        long lastSyncTime = UserStore.getLastTime(false);
        // The argument order swaps the second and third groups, so places reach the codec in flag
        // order 1, 2, 3 and categories as flag 1, flags 3/7/4, then flag 2.
        loader.encode(lastSyncTime, recentType1, recentType3, recentType2,
                favoriteType1, favoriteType3, favoriteType2, categoryType1,
                categoryType3, categoryType2);
    }

    /**
     * Only request code 413 has an effect; codes 20, 19, 62, 61 and any other code return without
     * doing anything.
     */
    public final void onItem(TxNode tree, int status) {
        switch (loader.defaultCode) {
            case 20:
                if (status == 64) {
                    return;
                }

                break;
            case 19:
                if (status == 64) {
                    return;
                }

                break;
            case 62:
                if (status == 64) {
                    return;
                }

                break;
            case 61:
                if (status == 64) {
                    return;
                }

                break;
            case 413:
                if (status == 64) {
                    // A timestamp of -1 means none arrived, so the stored time is kept; resetting
                    // it afterwards stops a later reply from reusing it.
                    if (TrackRecordCodec.lastTimestamp != -1L) {
                        UserStore.setLastTime(TrackRecordCodec.lastTimestamp, false);
                    }

                    TrackRecordCodec.lastTimestamp = -1L;
                    Dispatcher.syncLists(loader.segments, loader.segmentsB,
                            loader.stopsA, loader.stopsB, loader.entries, loader.exits);
                    Dispatcher.dirty = true;

                    parent.onItemEvent(this, 1);
                } else {
                    parent.onItemEvent(this, 2);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Matches labels against the pattern as a case-insensitive substring, so "ho" matches both
     * "Home" and "Shop". Matching categories come first and matching places after them, each in
     * input order, and other item types are skipped.
     */
    public static Vector filterByName(String pattern, Vector allPlaces) {
        String query = pattern.toLowerCase();
        Vector types = new Vector();
        Vector places = new Vector();
        Hashtable typeByLabel = new Hashtable();
        Hashtable placeByLabel = new Hashtable();

        for (int i = 0; i < allPlaces.size(); i++) {
            Object item = allPlaces.elementAt(i);
            FavoritePlace place;
            if (item instanceof FavoritePlace) {
                if ((place = (FavoritePlace) item).label.toLowerCase().indexOf(query) != -1) {
                    placeByLabel.put(place.label.toLowerCase(), place);
                    places.addElement(place);
                }
            } else {
                PacketHeader type;
                if (item instanceof PacketHeader &&
                        (type = (PacketHeader) item).label.toLowerCase().indexOf(query) != -1) {
                    typeByLabel.put(type.label.toLowerCase(), type);
                    types.addElement(type);
                }
            }
        }

        Vector merged = new Vector(types.size() + places.size());
        for (int i = 0; i < types.size(); i++) {
            merged.addElement(types.elementAt(i));
        }

        for (int i = 0; i < places.size(); i++) {
            merged.addElement(places.elementAt(i));
        }

        return merged;
    }

    /**
     * Reports each progress step as event -6 and ignores the value.
     */
    public final void onProgress(int progress) {
        parent.onItemEvent(this, -6);
    }

    public final void stop() {
        loader.releaseResources();
    }

    /**
     * Codes 413, 412 and 411 become events 2, 4 and 6 and return 0; any other code is handled by
     * NetworkModel.
     */
    public final long showAlert(TxNode errorRoot, int statusCode) {
        int requestCode;
        if ((requestCode = errorRoot.getChild(0).getFirstValue()) == 413) {
            parent.onItemEvent(this, 2);
        } else if (requestCode == 412) {
            parent.onItemEvent(this, 4);
        } else if (requestCode == 411) {
            parent.onItemEvent(this, 6);
        } else {
            return super.showAlert(errorRoot, statusCode);
        }

        return 0L;
    }

    /**
     * Kinds 0 and 2 describe the address of the attached POI, and kinds 1 and 3 the stop point. A
     * null place, any other kind or a missing source gives an empty string, as does a label equal
     * to "Current Location" in any letter case.
     */
    public static String describe(FavoritePlace place) {
        if (place == null) {
            return "";
        }

        String locationLabel = "";
        if (place.kind == 0 || place.kind == 2) {
            if (place.poi != null) {
                locationLabel = AppInfo.describeLocation(place.poi.poi.address);
            }
        } else if (place.kind == 1 || place.kind == 3) {
            if (place.stopPoint != null) {
                locationLabel = AppInfo.describeLocation(place.stopPoint);
            }
        }

        if (locationLabel != null && locationLabel.equalsIgnoreCase("Current Location")) {
            locationLabel = "";
        }

        return locationLabel;
    }
}
