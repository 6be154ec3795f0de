/*
 * Queues ActivityTask callbacks while the fragment has no activity and replays them in onAttach.
 * When getActivity is non-null, runWhenAttached runs the task at once on the calling thread.
 */
package com.galvavio.buildingsformcpe;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A Fragment that runs work needing its Activity at once when attached, otherwise as soon as it
 * attaches.
 */
public class ActivityAwareFragment extends Fragment {

	public interface ActivityTask {
		void run(Activity activity);
	}

	private final List<ActivityTask> pendingTasks = new ArrayList<>();

	public void runWhenAttached(ActivityTask task) {
		Activity activity = getActivity();
		if (activity != null) {
			task.run(activity);
		} else {
			pendingTasks.add(task);
		}
	}

	/**
	 * False once the fragment is removed or its activity is finishing or destroyed. Check it
	 * before touching views from a callback that can arrive late.
	 */
	public boolean isActivityAlive() {
		Activity activity = getActivity();
		return isAdded() && activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The tasks are copied and the queue cleared before any runs. The loop's list then can't
		// change under it, and each queued task runs exactly once.
		List<ActivityTask> tasks = new ArrayList<>(pendingTasks);
		pendingTasks.clear();
		for (ActivityTask task : tasks) {
			task.run(getActivity());
		}
	}
}
