package com.ObviLio;

import android.os.AsyncTask;

import java.io.File;

/* Deletes the file at the given path off the main thread and reports the result on it. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onFileDelete(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = (paths.length > 0);
		for (String path : paths)
			deleted = (path != null && new File(path).delete()) && deleted;
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null)
			callback.onFileDelete(deleted);
	}
}
