/*
 * Keeps one process-wide instance that holds the current RouteListener and a ThreadPool. reset
 * pauses that pool's workers.
 */
package unnamed;

public final class SharedState {
	private static SharedState instance = new SharedState();
	public RouteListener listener;
	private ThreadPool dispatcher = new ThreadPool(1);

	public static synchronized void setListener(RouteListener listener){
		instance.listener = listener;
	}

	public static SharedState getInstance() {
		return instance;
	}

	public final void reset(){
		this.dispatcher.pauseWorkers();
	}
}
