package com.ellador.lagufatinshidqialubislengkap;

import android.os.AsyncTask;

/**
 * Base of the background fetches the playlist screen runs for its track info dialog. The screen
 * keeps the running one in a single field, so any of them can be cancelled with cancel(true); a
 * cancelled task never calls its listener, because AsyncTask skips onPostExecute.
 */
public abstract class PlaylistLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
