/**
 * Starts a new thread for each startAsync call; when that thread runs, it reports a result of 0 to
 * the listener it was given.
 */
public final class AsyncLoader implements Runnable
{
	private String url = null;
	private String tag = null;
	private CompletionListener listener;

	private AsyncLoader ()
	{
	}

	/**
	 * Each call builds its own loader and thread, so onComplete runs on that new thread and not on
	 * the caller's.
	 */
	public static final void startAsync (String url, String tag,
			CompletionListener listener)
	{
		AsyncLoader loader;
		(loader = new AsyncLoader ()).url = url;
		loader.tag = tag;
		loader.listener = listener;
		new Thread (loader).start ();
	}

	public final void run ()
	{
		listener.onComplete (0);
	}
}
