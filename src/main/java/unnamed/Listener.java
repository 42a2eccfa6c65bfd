package unnamed;

public interface Listener 
{
    /**
     * Receives two parallel index arrays.
     */
    public abstract void remap(final int[] first, final int[] second);

    /**
     * Called by LoadingPanel.onLayout with its host and the value.
     */
    public abstract void onItem(final TrafficIncident incident, final int value);
}
