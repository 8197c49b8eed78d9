/*
 * Represents one row of a node list, either an entry or a topic, marked by the type "entry" or
 * "topic". It holds display data, a selection flag and, for topics, entry and child-topic counts.
 * The entry constructor copies display values from the Entry and keeps a reference to it; the
 * topic constructor leaves entry null and topics and tags empty.
 */
package org.telmerel.eh.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;

public class SingleNode {
	private String type;
	private long id;
	private String name;
	private String version;
	private int numberOfEntries;
	private int numberOfChildTopics;
	private String overview;
	private boolean passwordProtected;

	private boolean selected;

	private List<Topic> topics = new ArrayList<Topic>();
	private List<Tag> tags = new ArrayList<Tag>();
	private final int OVERVIEW_LENGTH = 200;

	private Entry entry;

	/**
	 * Builds a node from raw values with any type string; entry stays null, and the node starts
	 * unselected and not password protected.
	 */
	public SingleNode(String type, long id, String name, String overview) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.overview = overview;
		this.passwordProtected = false;
		this.selected = false;
	}

	public SingleNode(Entry entry) {
		this.entry = entry;
		this.type = "entry";
		this.name = entry.getTitle();
		this.id = entry.getId();
		// Assigns the Entry's own list objects, so a topic or tag added to the Entry later also
		// shows in this node.
		this.topics = entry.getTopics();
		this.tags = entry.getTags();
		this.passwordProtected = entry.isPasswordProtected();
		// Takes the stored overview, not Entry.generateOverview, so it is null unless setOverview
		// ran on the entry.
		this.overview = entry.getOverview();
		this.selected = false;
	}

	public SingleNode(Topic topic) {
		this.type = "topic";

		// A topic with id 0 is shown with the name "root" instead of its own name.
		if (topic.getId() != 0) {
			this.name = topic.getName();
		} else {
			this.name = "root";
		}
		this.id = topic.getId();
		this.passwordProtected = false;

		this.selected = false;
	}

	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	public void setPasswordProtected(boolean passwordProtected) {
		this.passwordProtected = passwordProtected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getNumberOfEntries() {
		return numberOfEntries;
	}

	public void setNumberOfEntries(int numberOfEntries) {
		this.numberOfEntries = numberOfEntries;
	}

	public int getNumberOfChildTopics() {
		return numberOfChildTopics;
	}

	public void setNumberOfChildTopics(int numberOfChildTopics) {
		this.numberOfChildTopics = numberOfChildTopics;
	}

	public String getOverview() {
		return overview;
	}

	public void setOverview(String overview) {
		this.overview = overview;
	}

	public void toggleSelected() {
		if (isSelected()) {
			setSelected(false);
		} else {
			setSelected(true);
		}
	}

	public List<Topic> getTopics() {
		return topics;
	}

	public List<Tag> getTags() {
		return tags;
	}

	public Entry getEntry() {
		return entry;
	}

	/**
	 * Queries EntryTopicDao with this node's id on every call, so for a topic node it returns the
	 * entries filed under that topic.
	 */
	public List<Entry> getChildEntries(Context ctx) {
		return DatabaseHelper.getHelper(ctx).getEntryTopicDao()
				.getEntriesForTopic(this.getId());

	}
}
