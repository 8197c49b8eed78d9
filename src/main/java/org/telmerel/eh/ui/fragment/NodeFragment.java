/*
 * A list screen that shows a NodeList of topic and entry nodes in one of the modes "browse",
 * "search" or "backpack", taken from the view_mode value. onCreateView reads the mode and ids from
 * saved state or arguments, builds the NodeList, its NodeAdapter and the header, and wires the
 * toolbar buttons. onActivityCreated then adds the header and footer and sets the adapter, so it
 * relies on onCreateView having run first. Toolbar actions gather the selected nodes through
 * getSelectedEntries and pass them to download, print, share or backpack helpers. Failures while
 * building the view are stored and reported to the host in onResume.
 */
package org.telmerel.eh.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.telmerel.eh.MainActivity;
import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.dao.EntryDao;
import org.telmerel.eh.model.Backpack;
import org.telmerel.eh.model.Entry;
import org.telmerel.eh.model.NodeList;
import org.telmerel.eh.model.SingleNode;
import org.telmerel.eh.model.Tag;
import org.telmerel.eh.model.Topic;
import org.telmerel.eh.ui.NavigationDrawerCallback;
import org.telmerel.eh.ui.adapter.NodeAdapter;
import org.telmerel.eh.ui.adapter.TopicSpinnerAdapter;
import org.telmerel.eh.util.EntryUtils;

public class NodeFragment extends ListFragment {

    // NodeFragment Arguments
    public static final String ARG_VIEW_MODE = "view_mode";
    /**
     * Each key is read in onCreateView from the saved bundle when there is one, else from the
     * arguments, and onSaveInstanceState writes all six back under the same keys.
     */
    public static final String ARG_TOPIC_ID = "topic_id";
    public static final String ARG_ROOT_TOPIC_ICON_ID = "root_topic_icon_id";
    public static final String ARG_TOPIC_COLOR = "topic_color";
    public static final String ARG_QUERY = "query";
    public static final String ARG_TAG_ID = "tag_id";

    /**
     * Supplies the shown nodes, the filter state and the topic and tag choice lists. The adapter
     * is built from getNodes() and is refreshed with notifyDataSetChanged after each filter or
     * selection change.
     */
    private NodeList nodeList;
    NodeAdapter adapter;
    /**
     * onCreateView replaces this with the saved or argument value, and getLong gives 0 when the
     * key is absent. onListItemClick looks up an entry's parent topic only when the value is 0,
     * and print does so for any value not above 0.
     */
    long mTopicId = -1;
    TopicSpinnerAdapter topicAdapter;
    TopicSpinnerAdapter tagAdapter;
    /**
     * While true, list clicks toggle a node's selection instead of opening it, and the action
     * buttons are shown.
     */
    boolean selectionStarted = false;
    /**
     * The first selection callback on each spinner leaves the filter panel as it is. Every later
     * callback on that spinner closes it.
     */
    boolean initialFilterOpeningTag = true;
    boolean initialFilterOpeningTopic = true;
    @Nullable
    private int mRootTopicIconId = -1;
    /**
     * Search text, used only in search mode when mTagId is not above 0.
     */
    public String mQuery;
    /**
     * In search mode a value above 0 selects results by tag instead of by mQuery.
     */
    private long mTagId;
    /**
     * Applied to the header title outside search mode, and only when a topic with mTopicId exists.
     */
    private int mTopicColor;

    /**
     * Both are inflated without a parent and added to the list in onActivityCreated. The header
     * takes list position 0, so node positions are shifted by one.
     */
    private View headerView;
    private View footerView;
    /**
     * Set only through setFilterVisible.
     */
    private boolean filterVisible = false;
    View fragmentView;
    NavigationDrawerCallback mCallback;
    /**
     * Set when building the view fails. onResume then hands mException to the host listener. A
     * later failure overwrites an earlier exception.
     */
    boolean needToPopToRoot = false;
    Exception mException = null;

    private String mViewMode;

    /**
     * For communicating with the MainActivity that is hosting this Fragment.
     */
    public InteractiveFragmentListener listener;
    /**
     * Holds the running download subscription. It is cleared at the start of each download, which
     * cancels one still running, and again in onDestroy.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Null until onCreateView has read the mode.
     */
    public String getViewMode() {
        return mViewMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore State
        if (savedInstanceState != null) {
            // Saved state takes priority over the arguments, so a recreated fragment keeps its
            // values. Without saved state the fragment needs arguments; a null from getArguments()
            // would throw here.
            mViewMode = savedInstanceState.getString(ARG_VIEW_MODE);
            mTopicId = savedInstanceState.getLong(ARG_TOPIC_ID);
            mRootTopicIconId = savedInstanceState.getInt(ARG_ROOT_TOPIC_ICON_ID);
            mQuery = savedInstanceState.getString(ARG_QUERY);
            mTagId = savedInstanceState.getLong(ARG_TAG_ID);
            mTopicColor = savedInstanceState.getInt(ARG_TOPIC_COLOR);
        } else {
            mViewMode = getArguments().getString(ARG_VIEW_MODE);
            mTopicId = getArguments().getLong(ARG_TOPIC_ID);
            mRootTopicIconId = getArguments().getInt(ARG_ROOT_TOPIC_ICON_ID);
            mQuery = getArguments().getString(ARG_QUERY);
            mTagId = getArguments().getLong(ARG_TAG_ID);
            mTopicColor = getArguments().getInt(ARG_TOPIC_COLOR);
        }
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        fragmentView = inflater.inflate(R.layout.fragment_node, container, false);
        headerView = inflater.inflate(R.layout.node_header_view, null);
        footerView = inflater.inflate(R.layout.node_footer_view, null);

        if (mViewMode != null && mViewMode.equals("browse")) {
            // Browse mode lists the nodes under mTopicId and shows the topic icon in the header.
            nodeList = new NodeList(mTopicId, getActivity().getApplicationContext());

            ImageView topicIcon = headerView.findViewById(R.id.node_icon);
            // If setting the icon raises NotFoundException, the view is still built. The error is
            // kept and reported from onResume.
            try {
                topicIcon.setImageResource(mRootTopicIconId);
                topicIcon.setVisibility(View.VISIBLE);
            } catch (Resources.NotFoundException e) {
                needToPopToRoot = true;
                mException = e;
            }

            // With no results, the message depends on the topic table. When it holds no non-root
            // topics, the user is asked to sync; otherwise the message is formatted with this
            // list's name.
            if (nodeList.getTotalResults() == 0) {
                headerView.findViewById(R.id.node_message_label).setVisibility(View.VISIBLE);
                if (DatabaseHelper.getHelper(getActivity()).getTopicDao().getNonRootTopicSize() == 0) {
                    ((TextView) headerView.findViewById(R.id.node_message_label)).setText(R.string.node_list_no_entries_please_sync);
                } else {
                    ((TextView) headerView.findViewById(R.id.node_message_label)).setText(String.format(this.getString(R.string.node_list_no_entries_sync_or_login), nodeList.getName()));
                }
            }

        } else if (mViewMode != null && mViewMode.equals("search")) {
            // A tag id above 0 wins over the query. The Tag passed in carries only its id.
            if (mTagId > 0) {
                Tag tagInfo = new Tag();
                tagInfo.setId(mTagId);
                nodeList = new NodeList(tagInfo, getActivity());
            } else {
                nodeList = new NodeList(mQuery, getActivity());
            }
            if (nodeList.getTotalResults() == 0) {
                headerView.findViewById(R.id.node_message_label).setVisibility(View.VISIBLE);
                ((TextView) headerView.findViewById(R.id.node_message_label)).setText(R.string.node_list_no_entries);
            }
            // Both spinners draw their choices from nodeList. Their listeners are set here, and
            // the initialFilterOpening flags keep the first callback from closing the panel.
            headerView.findViewById(R.id.node_header_search).setVisibility(View.VISIBLE);
            // Add topic/tag filter dropdowns
            fragmentView.findViewById(R.id.node_start_filtering).setVisibility(View.VISIBLE);
            Spinner spinnerTopic = fragmentView.findViewById(R.id.spinner_topic);

            topicAdapter = new TopicSpinnerAdapter(getActivity(), R.layout.spinner_search_view, nodeList.getTopics());
            spinnerTopic.setAdapter(topicAdapter);
            spinnerTopic.setOnItemSelectedListener(selectTopicListener);

            Spinner spinnerTag = fragmentView.findViewById(R.id.spinner_tag);
            tagAdapter = new TopicSpinnerAdapter(getActivity(), R.layout.spinner_search_view, nodeList.getTags());
            spinnerTag.setAdapter(tagAdapter);
            tagAdapter.notifyDataSetChanged();
            spinnerTag.setOnItemSelectedListener(selectTagListener);
        } else if (mViewMode != null && mViewMode.equals("backpack")) {
            // Backpack mode builds the list from the context alone, with no topic id or query.
            nodeList = new NodeList(getActivity().getApplicationContext());

            // Add topic filter dropdown
            fragmentView.findViewById(R.id.node_start_filtering).setVisibility(View.VISIBLE);
            Spinner spinnerTopic = fragmentView.findViewById(R.id.spinner_topic);
            topicAdapter = new TopicSpinnerAdapter(getActivity(), R.layout.spinner_search_view, nodeList.getTopics());
            spinnerTopic.setAdapter(topicAdapter);
            spinnerTopic.setOnItemSelectedListener(selectTopicListener);

            // Retitle the filter and hide the "Filter by Tag" label and dropdown
            ((TextView) fragmentView.findViewById(R.id.search_results_filter_title)).setText(getText(R.string.my_backpack_filter));
            // The tag filter is hidden and tagAdapter stays null in this mode, which
            // showFilterChoices allows for. The backpack button below gets the remove icon,
            // matching backpackListener, which removes selected entries in this mode.
            fragmentView.findViewById(R.id.results_by_tag_label).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.spinner_tag).setVisibility(View.GONE);

            ((ImageButton) fragmentView.findViewById(R.id.node_backpack)).setImageResource(R.drawable.icon_removefrom_backpack);

        }

        TextView title = headerView.findViewById(R.id.node_header);
        // The title color is set outside search mode, and only when the activity is present and
        // the database has a topic for mTopicId.
        if (mViewMode != null && !mViewMode.equals("search")) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Topic topic = DatabaseHelper.getHelper(activity).getTopicDao().getTopic(mTopicId);
                if (topic != null) {
                    title.setTextColor(mTopicColor);
                }
            }
        }
        // The main toolbar. downloadListener swaps it for the format toolbar, and
        // downloadListenerBack swaps it back.
        nodeToolbar = fragmentView.findViewById(R.id.toolbar_node);
        try {
            // If nodeList is still null because the mode matched none of the branches, or the
            // adapter cannot be built, the exception is kept for onResume. The adapter then stays
            // null and the title is not set.
            adapter = new NodeAdapter(getActivity(), R.layout.node_item, nodeList.getNodes());
            title.setText(nodeList.getName());
        } catch (Exception e) {
            needToPopToRoot = true;
            mException = e;
        }

        // The Android print framework needs API 19 (KitKat), so the print button is hidden on
        // older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            fragmentView.findViewById(R.id.node_print).setVisibility(View.GONE);
        }

        // The listener fields are set by their initializers before onCreateView runs, so none are
        // null here.
        attachMenuButtonListeners();

        return fragmentView;
    }

    /**
     * Both overloads run the same host checks. If both are called, the second call only assigns
     * the same references again.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        onAttachLogic(activity);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onAttachLogic(context);
    }

    /**
     * The host is cast to both interfaces. A failed cast is rethrown with a message naming the
     * interface that is missing.
     */
    private void onAttachLogic(@NonNull Context context) {
        // This makes sure that the container activity has implemented
        // NavigationDrawerCallback and InteractiveFragmentListener.
        // If not, it throws an exception
        try {
            mCallback = (NavigationDrawerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationDrawerCallback");
        }

        try {
            listener = (InteractiveFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement InteractiveFragmentListener");
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The error stored during onCreateView is reported here, once the host listener is
        // attached. The flag is not cleared, so the report repeats on every resume.
        if (needToPopToRoot) {
            listener.onCriticalFragmentException(mException);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the host references assigned in onAttachLogic.
        mCallback = null;
        listener = null;
    }

    /**
     * The PDF and EPUB buttons are not wired here; downloadListener wires them when it opens the
     * format toolbar.
     */
    private void attachMenuButtonListeners() {
        fragmentView.findViewById(R.id.node_start_selection).setOnClickListener(toggleSelectionListener);
        fragmentView.findViewById(R.id.node_select_all).setOnClickListener(selectAllListener);
        fragmentView.findViewById(R.id.node_download).setOnClickListener(downloadListener);
        fragmentView.findViewById(R.id.node_backpack).setOnClickListener(backpackListener);
        fragmentView.findViewById(R.id.node_print).setOnClickListener(printListener);
        fragmentView.findViewById(R.id.node_share).setOnClickListener(shareListener);
        fragmentView.findViewById(R.id.node_start_filtering).setOnClickListener(toggleFilterListener);
        fragmentView.findViewById(R.id.download_back).setOnClickListener(downloadListenerBack);
    }

    private void toastNoEntriesSelected() {
        Toast.makeText(getActivity(), R.string.no_entries_selected, Toast.LENGTH_SHORT).show();
    }

    private void toastAddedToBackpack() {
        Toast.makeText(getActivity(), R.string.added_to_backpack, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clearing first cancels any download still running, then the spinner is shown. Entry ids are
     * turned into strings, for example ids 5 and 9 become "5" and "9". Results arrive on the main
     * thread, doFinally hides the spinner on success and on error alike, and a successful response
     * is not handled further.
     */
    private void downloadEntries(Collection<Entry> entries, final String format) {
        disposables.clear();
        showLoadingCircle();

        List<String> entryIds = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            entryIds.add(String.valueOf(entry.getId()));
        }

        Disposable downloadDisposable = EntryUtils.downloadCombinedEntriesFile(requireContext(), format, entryIds)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideLoadingCircle)
                .subscribe(
                        response -> {
                        },
                        error -> onEntriesDownloadError(error)
                );

        disposables.add(downloadDisposable);
    }

    /**
     * A MainActivity host shows its own dialog, any other attached context gets a long toast, and
     * with no context attached the error is dropped.
     */
    private void onEntriesDownloadError(Throwable error) {
        if (getContext() instanceof MainActivity) {
            ((MainActivity) requireContext()).showFailedToOpenEntryExportDialog();
        } else if (getContext() != null){
            Toast.makeText(requireContext(), R.string.failed_to_open_entry_export_warning, Toast.LENGTH_LONG).show();
        }
    }

    private void showLoadingCircle() {
        View loadingCircle = fragmentView.findViewById(R.id.loading_circle);
        loadingCircle.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the circle's space in the layout.
     */
    private void hideLoadingCircle() {
        View loadingCircle = fragmentView.findViewById(R.id.loading_circle);
        loadingCircle.setVisibility(View.INVISIBLE);
    }

    /**
     * Appends each selected node id followed by ", ". For example, selected ids 3 and 7 give "3,
     * 7, " with a trailing separator, and no selection gives an empty string.
     */
    private String getSelectedEntriesString() {
        StringBuilder selectedEntries = new StringBuilder();

        for (SingleNode node : nodeList.getNodes()) {
            if (node.isSelected()) {
                selectedEntries.append(node.getId() + ", ");
            }
        }

        return selectedEntries.toString();
    }

    /**
     * A selected node of type "entry" adds its own entry, and any other type adds all its child
     * entries. Duplicates are kept, so an entry can appear twice when both it and its parent are
     * selected. The list is empty when nothing is selected, and each call walks all nodes again.
     */
    private List<Entry> getSelectedEntries() {
        List<Entry> entries = new ArrayList<>();

        for (SingleNode node : nodeList.getNodes()) {
            if (node.isSelected()) {
                if (node.getType().equals("entry")) {
                    entries.add(node.getEntry());
                } else {
                    for (Entry entry : node.getChildEntries(getActivity())) {
                        entries.add(entry);
                    }
                }
            }
        }

        return entries;
    }

    View nodeToolbar;

    private void toggleSelectionStarted() {
        if (selectionStarted == true) {
            selectionStarted = false;
        } else {
            selectionStarted = true;
        }
    }

    /**
     * The icon shows whether nodeList reports an active filter, whether or not the panel is open.
     */
    private void updateFilterIcon() {
        int iconId = nodeList.isFilterActive() ? R.drawable.icon_active_filter : R.drawable.icon_filter;
        ImageButton filterButton = fragmentView.findViewById(R.id.node_start_filtering);
        filterButton.setImageResource(iconId);
    }

    public boolean isFilterVisible() {
        return filterVisible;
    }

    /**
     * Only hiding is done here; toggleFilterListener makes the panel visible before it calls this.
     * The icon is refreshed in both cases.
     */
    public void setFilterVisible(boolean filterVisible) {
        this.filterVisible = filterVisible;
        if (!filterVisible) {
            fragmentView.findViewById(R.id.search_filter).setVisibility(View.GONE);
        }
        updateFilterIcon();
    }

    /**
     * This only opens the panel. It closes through setFilterVisible(false) after a later spinner
     * selection.
     */
    View.OnClickListener toggleFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fragmentView.findViewById(R.id.search_filter).setVisibility(View.VISIBLE);
            setFilterVisible(true);
        }
    };

    private View.OnClickListener toggleSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The adapter is told the new mode so rows can show their selection state. The button
            // itself becomes a back button while selection is on.
            toggleSelectionStarted();
            adapter.setSelectionStarted(selectionStarted);

            // Change "toggleSelection Button" to perform a different function -- go back to browse mode
            int iconId = selectionStarted ? R.drawable.icon_back : R.drawable.icon_selectmode;
            ((ImageButton) v).setImageResource(iconId);

            // Show or hide select all, backpack, share, print, and download buttons
            int[] resourceIds = {R.id.node_download, R.id.node_backpack, R.id.node_print, R.id.node_share, R.id.node_select_all};
            int visibility = selectionStarted ? View.VISIBLE : View.GONE;
            for (int resourceId : resourceIds) {
                ImageButton imageButton = fragmentView.findViewById(resourceId);
                imageButton.setVisibility(visibility);
            }

            // The loop above just made print visible, so it is hidden again on devices below
            // KitKat.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                fragmentView.findViewById(R.id.node_print).setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener selectAllListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every node is marked selected while the already selected ones are counted. If the
            // count equals the total, everything is cleared instead. For example, with 4 results
            // and 4 selected, all are deselected; with 3 of 4 selected, all 4 end up selected.
            int countOfAlreadySelected = 0;
            for (SingleNode node : nodeList.getNodes()) {
                if (node.isSelected()) {
                    countOfAlreadySelected++;
                }
                node.setSelected(true);
            }

            // If everything was previously selected, deselect everything
            if (countOfAlreadySelected == nodeList.getTotalResults()) {
                for (SingleNode node : nodeList.getNodes()) {
                    node.setSelected(false);
                }
                ((ImageButton) v).setImageResource(R.drawable.icon_selectall);
            } else {
                ((ImageButton) v).setImageResource(R.drawable.icon_all_selected);
            }

            // refresh the list
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Opening the format toolbar needs at least one selected entry. The format buttons are wired
     * each time, with the same listener objects.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (getSelectedEntries().size() > 0) {
                // this activates and shows the second toolbar -- for the format selection
                fragmentView.findViewById(R.id.toolbar_download).setVisibility(View.VISIBLE);
                // pdf download
                fragmentView.findViewById(R.id.download_pdf).setOnClickListener(downloadListenerPdf);
                // epub download
                fragmentView.findViewById(R.id.download_epub).setOnClickListener(downloadListenerEpub);
                // hides the first toolbar
                nodeToolbar.setVisibility(View.GONE);
            } else {
                // Alert
                toastNoEntriesSelected();
            }
        }
    };

    private View.OnClickListener downloadListenerBack = new View.OnClickListener() {
        public void onClick(View v) {
            // Show first toolbar
            nodeToolbar.setVisibility(View.VISIBLE);
            // Hide the second toolbar
            fragmentView.findViewById(R.id.toolbar_download).setVisibility(View.GONE);

        }
    };

    /**
     * Selection is checked again when a format is chosen, and getSelectedEntries is rebuilt for
     * the download itself.
     */
    private View.OnClickListener downloadListenerPdf = view -> {
        if (getSelectedEntries().size() > 0) {
            downloadEntries(getSelectedEntries(), "pdf");
        } else {
            toastNoEntriesSelected();
        }
    };

    private View.OnClickListener downloadListenerEpub = view -> {
        if (getSelectedEntries().size() > 0) {
            downloadEntries(getSelectedEntries(), "epub");
        } else {
            toastNoEntriesSelected();
        }
    };

    /**
     * The topic for printing is mTopicId when it is above 0, otherwise the parent topic of the
     * first selected entry, looked up in the database.
     */
    View.OnClickListener printListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getSelectedEntries().size() > 0) {
                EntryUtils.createPrintWebView(getActivity(), getSelectedEntries(), mTopicId > 0 ? mTopicId
                        : EntryDao.entryParentTopicId(getSelectedEntries().get(0).getId(), DatabaseHelper.getHelper(getActivity())));
            } else {
                toastNoEntriesSelected();
            }
        }
    };

    View.OnClickListener backpackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Backpack mode removes the selected nodes from the backpack and refreshes the list.
            // Other modes collect the selected entry ids into a long array and add them, or show a
            // toast when nothing is selected.
            if (mViewMode.equals("backpack")) {
                // Remove all selected from back pack and RESET the adapter
                nodeList.removeSelectedFromBackpack(getActivity());
                adapter.notifyDataSetChanged();
            } else {
                List<Entry> entries = getSelectedEntries();
                if (entries != null && entries.size() > 0) {
                    long[] entryIds = new long[entries.size()];
                    for (int i = 0; i < entries.size(); i++) {
                        entryIds[i] = entries.get(i).getId();
                    }
                    Backpack.addEntries(getActivity(), entryIds);
                    toastAddedToBackpack();
                } else {
                    toastNoEntriesSelected();
                }
            }

        }
    };

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getSelectedEntries().size() > 0) {
                EntryUtils.sendShareIntent(getActivity(), getSelectedEntries());
            } else {
                toastNoEntriesSelected();
            }
        }
    };

    /**
     * Filtering narrows both choice lists in place, so both spinners are told, and each is set back
     * on its choice at once, which may now stand at another position.
     */
    private void showFilterChoices(Object topic, Object tag) {
        // indexOf gives -1 when the previous choice is no longer in the narrowed list. Passing
        // false makes setSelection skip the animation.
        topicAdapter.notifyDataSetChanged();
        ((Spinner) fragmentView.findViewById(R.id.spinner_topic)).setSelection(nodeList.getTopics().indexOf(topic), false);
        // Only search mode creates tagAdapter, so in backpack mode the tag spinner has no adapter.
        if (mViewMode.equals("search")) {
            tagAdapter.notifyDataSetChanged();
            ((Spinner) fragmentView.findViewById(R.id.spinner_tag)).setSelection(nodeList.getTags().indexOf(tag), false);
        }
    }

    /**
     * The tag chosen before filtering is read first, so both choices can be set again after the
     * lists narrow. Order matters: filter, refresh the node list, restore the spinners, then
     * decide about the panel.
     */
    AdapterView.OnItemSelectedListener selectTopicListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            Object topic = nodeList.getTopics().get(i);
            // In backpack mode the tag spinner has no adapter, and showFilterChoices ignores the
            // tag value there.
            Object tag = ((Spinner) fragmentView.findViewById(R.id.spinner_tag)).getSelectedItem();
            nodeList.filterByTopic((Topic) topic);
            adapter.notifyDataSetChanged();
            showFilterChoices(topic, tag);
            if (!initialFilterOpeningTopic) {
                setFilterVisible(false);
            } else {
                initialFilterOpeningTopic = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    AdapterView.OnItemSelectedListener selectTagListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
            // Mirrors the topic listener: the tag comes from position i and the current topic is
            // read back from its spinner.
            Object tag = nodeList.getTags().get(i);
            Object topic = ((Spinner) fragmentView.findViewById(R.id.spinner_topic)).getSelectedItem();
            nodeList.filterByTag((Tag) tag);
            adapter.notifyDataSetChanged();
            showFilterChoices(topic, tag);
            // Same first-callback rule as the topic spinner. Later selections close the panel.
            if (!initialFilterOpeningTag) {
                setFilterVisible(false);
            } else {
                initialFilterOpeningTag = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Subtract 1 from position to account for the inclusion of the header view
        if (position == 0) {
            // User clicked on the header view.
            return;
        }

        // Any position past the last node belongs to the footer.
        if (position - 1 >= nodeList.getNodes().size()) {
            // User clicked on the footer view.
            return;
        }

        SingleNode node = nodeList.getNodes().get(position - 1);
        if (!selectionStarted) {
            // Topic nodes open through the host callback. Entry nodes also need the id of the
            // topic that holds them.
            if (node.getType().equals("topic")) {
                mCallback.onTopicSelected(node.getId());
            } else {
                // Get the topic of the entry
                long topicId = mTopicId;
                // With a topic id of 0 the parent topic is looked up in the database. If the
                // activity is gone, 0 is passed on.
                if (topicId == 0) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Context context = activity.getApplicationContext();
                        DatabaseHelper helper = DatabaseHelper.getHelper(context);
                        topicId = EntryDao.entryParentTopicId(node.getId(), helper);
                    }
                }

                mCallback.onEntrySelected(node.getId(), topicId);

            }
        } else {
            // In selection mode a click only flips this node's selection and redraws the rows. The
            // raw position, header included, is marked checked in the ListView.
            node.toggleSelected();
            adapter.notifyDataSetChanged();
            getListView().setItemChecked(position, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Header and footer are added before setListAdapter, because list views before KitKat
        // reject addHeaderView once an adapter is set.
        getListView().addHeaderView(headerView);
        getListView().addFooterView(footerView);
        setListAdapter(adapter);
    }

    /**
     * Saves the NodeFragment state so it can be restored in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        // These keys are the ones onCreateView reads back when savedInstanceState is not null.
        saveState.putLong(ARG_TOPIC_ID, mTopicId);
        saveState.putString(ARG_QUERY, mQuery);
        saveState.putString(ARG_VIEW_MODE, mViewMode);
        saveState.putLong(ARG_TAG_ID, mTagId);
        saveState.putInt(ARG_ROOT_TOPIC_ICON_ID, mRootTopicIconId);
        saveState.putInt(ARG_TOPIC_COLOR, mTopicColor);
    }

    /**
     * Detaches the adapter from the list view when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A download still running is disposed, so its callbacks do not reach a fragment that is
        // gone.
        disposables.clear();
    }
}
