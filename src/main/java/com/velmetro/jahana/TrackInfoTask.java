package com.velmetro.jahana;

import android.os.AsyncTask;

/**
 * A track info lookup the screen keeps while it runs, so it can cancel it. Results are handed on
 * in onPostExecute, which a cancelled task never reaches.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
