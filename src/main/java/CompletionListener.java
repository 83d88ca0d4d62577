/**
 * Callback that receives an int result when an asynchronous task finishes.
 */
public interface CompletionListener
{
	void onComplete (int result);
}
