// Stand-in for JSR-179 (javax.microedition.location), which no registry serves: the listener a provider calls.
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
