package com.renlavik.radioantenasatelor;

import android.os.AsyncTask;

/**
 * A background load the screen cancels in onStop.
 */
public abstract class LoadTask extends AsyncTask<Void, Void, Void> {
}
