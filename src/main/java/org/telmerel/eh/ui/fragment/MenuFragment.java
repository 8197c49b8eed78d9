/*
 * Shows the main-menu topics from DatabaseHelper in a list and reports the id of a tapped topic to
 * the host through NavigationDrawerCallback. The host is cast to that callback on attach. The
 * adapter shows the same topic list that onCreateView loads, so a click position indexes straight
 * into it.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import java.util.List;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.MenuTopicAdapter;

public class MenuFragment extends ListFragment {
	View fragmentView;

	List<Topic> topics;

	MenuTopicAdapter adapter;

	NavigationDrawerCallback mCallback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		onAttachLogic(activity);

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachLogic(context);
	}

	/**
	 * Both onAttach overloads route here; running twice just stores the same reference again. A
	 * host without the interface fails at attach time with a ClassCastException naming it.
	 */
	private void onAttachLogic(Context context) {
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			mCallback = (NavigationDrawerCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement NavigationDrawerCallback");
		}

	}

	@Override
	public void onStart() {
		super.onStart();


	}

	@Override
	public void onResume() {
		super.onResume();

		// Each time the menu resumes, a MainActivity host is asked whether to show its sync
		// dialog.
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {

			((MainActivity) activity).showSyncDialogIfNeeded();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_menu, container,false);

		topics = DatabaseHelper.getMainMenu(getActivity()
				.getApplicationContext());
		adapter = new MenuTopicAdapter(getActivity(), R.layout.menu_item,
				topics);
		setListAdapter(adapter);

		return fragmentView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Topic topic = topics.get(position);
		mCallback.onTopicSelected(topic.getId());

	}

}
