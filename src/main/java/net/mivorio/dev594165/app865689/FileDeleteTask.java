/*
 * Runs File.delete on a worker thread for the first path passed to execute, then hands the boolean
 * to the listener on the main thread.
 */
package net.mivorio.dev594165.app865689;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports the result on the main thread. A cancelled task
 * reports false.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult(boolean result);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		listener.onResult(result);
	}

	@Override
	protected void onCancelled()
	{
		// A cancelled AsyncTask skips onPostExecute, so this is the listener's only call in that
		// case.
		listener.onResult(false);
	}
}
