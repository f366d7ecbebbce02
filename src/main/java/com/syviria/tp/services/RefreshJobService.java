package com.syviria.tp.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * From API 26 the app schedules its refresh requests as jobs. A job has no Intent action, so its
 * extras carry the action under {@link #EXTRA_ACTION}; the job hands the request on to
 * RefreshService, which does the same work as for a started intent.
 */
public class RefreshJobService extends JobService {

	public static final String EXTRA_ACTION = "com.syviria.tp.widget.intent.action.ACTION";

	@Override
	public boolean onStartJob(JobParameters params) {
		PersistableBundle extras = params.getExtras();
		Intent intent = new Intent(this, RefreshService.class);
		intent.setAction(extras.getString(EXTRA_ACTION));
		intent.putExtras(new Bundle(extras));
		startService(intent);
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return false;
	}
}
