/*
 * Subclasses implement runInBackground and may override onPreTarget and onPostTarget. The final
 * AsyncTask callbacks fetch the target again at each phase and delegate only while it is still
 * reachable.
 */
package at.obvenor.LCustomClass;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

// AsyncTask that holds its target weakly and skips the callbacks once it is gone
public abstract class SafeAsyncTask<Params, Progress, Result, WeakTarget>
		extends AsyncTask<Params, Progress, Result> {

	protected WeakReference<WeakTarget> targetRef;

	public SafeAsyncTask(WeakTarget target) {
		targetRef = new WeakReference<WeakTarget>(target);
	}

	protected void onPreTarget(WeakTarget target) {
	}

	protected abstract Result runInBackground(WeakTarget target,
			Params... params);

	protected void onPostTarget(WeakTarget target, Result result) {
	}

	@Override
	protected final void onPreExecute() {
		WeakTarget target = targetRef.get();
		if (target != null) {
			onPreTarget(target);
		}
	}

	@Override
	protected final Result doInBackground(Params... params) {
		WeakTarget target = targetRef.get();
		if (target != null) {
			return runInBackground(target, params);
		} else {
			// If the target is gone before the background step, the result is null and no subclass
			// code runs.
			return null;
		}
	}

	@Override
	protected final void onPostExecute(Result result) {
		WeakTarget target = targetRef.get();
		if (target != null) {
			onPostTarget(target, result);
		}
	}
}
