/*
 * Abstract tracker that only forwards context, id and name to Tracker.
 */
package com.syviria.framework.tracking;

import android.content.Context;

abstract public class BaseTracker extends Tracker
{
    protected BaseTracker(Context context, int id, String name)
    {
        super(context, id, name);
    }
}
