package unnamed;

/**
 * Told when the network becomes busy and when it is idle again.
 */
public interface NetworkListener {

    /**
     * onNetworkStart pairs with onNetworkStop; the interface itself fixes no calling thread for
     * either.
     */
    void onNetworkStart();

    void onNetworkStop();
}
