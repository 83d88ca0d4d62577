public interface CompletionListener
{
	void onComplete (int i);
}
