package com.belrelia.audiobook;

import android.os.AsyncTask;

/**
 * Common type of the tasks that look up a track's information in the background (AssetInfoTask,
 * StreamInfoTask, RemoteInfoTask), so a screen can keep and cancel whichever one runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
