/*
 * Builds the node list for one screen from the database: the children of a topic, the backpack's
 * entries, search results for a name, or the entries carrying one tag. Except for the topic
 * constructor, it keeps unfiltered copies of the nodes and of the topic and tag choices.
 * filterByTopic and filterByTag rebuild the shown lists from those copies, so both filters apply
 * together. Topic choices are deduplicated by name and tag choices by equals, and placeholder
 * topic and tag objects with id 0 stand for no filter.
 */
package org.telmerel.eh.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.telmerel.eh.R;
import org.telmerel.eh.dao.DatabaseHelper;
import org.telmerel.eh.dao.EntryTopicDao;
import org.telmerel.eh.dao.TopicDao;

public class NodeList {
	private long id;
	private String name;
	

	/**
	 * The list currently shown; filtering replaces its contents, while unfilteredNodes keeps every
	 * node loaded by the constructor.
	 */
	private List<SingleNode> nodes = new ArrayList<SingleNode>();
	private int baseTopicIconId;
	private List<SingleNode> unfilteredNodes = new ArrayList<SingleNode>();

	private List<FilterObject> topics = new ArrayList<FilterObject>();
	private List<FilterObject> unfilteredTopics = new ArrayList<FilterObject>();
	/**
	 * Name lists kept in step with the topic choices, so that distinct Topic objects with the same
	 * name count as one choice.
	 */
	private List<String> topicNames = new ArrayList<String>();
	private List<String> unfilteredTopicNames = new ArrayList<String>();
	private Topic topicFilter;

	private List<FilterObject> tags = new ArrayList<FilterObject>();
	private List<FilterObject> unfilteredTags = new ArrayList<FilterObject>();

	private Tag tagFilter;
	private DatabaseHelper db;

	/**
	 * Adds a node for each child topic that holds at least one entry, with its entry and
	 * child-topic counts, then a node for each entry directly under the topic, and sorts all of
	 * them with SingleNodeComparator. unfilteredNodes and the choice lists stay empty, and both
	 * filters stay null here.
	 */
	public NodeList(long topicId, Context ctx) {
		db = DatabaseHelper.getHelper(ctx);
		TopicDao topicDao = db.getTopicDao();
		EntryTopicDao entryTopicDao = db.getEntryTopicDao();
		name = topicDao.getTopic(topicId).getName();
		List<Topic> childTopics = topicDao.getChildTopics(topicId);
		for (Topic topic : childTopics) {
			if (TopicDao.doesTopicContainAtLeastOneEntry(topic.getId(),
					topicDao, entryTopicDao)) {
				SingleNode node = new SingleNode(topic);
				node.setNumberOfEntries(db.getEntryTopicDao()
						.getNumberOfEntriesForTopic(topic.getId()));
				node.setNumberOfChildTopics(topicDao.getChildTopics(
						topic.getId()).size());
				nodes.add(node);
			}
		}
		List<Entry> childEntries = db.getEntryTopicDao().getEntriesForTopic(
				topicId);
		for (Entry entry : childEntries) {
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
		}

		SingleNodeComparator comparator = new SingleNodeComparator();
		Collections.sort(nodes, comparator);
	}

	/**
	 * Loads the backpack's entries; unlike the search and tag constructors, it puts no placeholder
	 * into tags, though tagFilter is set to one.
	 */
	public NodeList(Context ctx) {

		this.db = DatabaseHelper.getHelper(ctx);
		name = ctx.getString(R.string.my_backpack);
		topics.add(getDummyTopic());
		topicNames.add(getDummyTopic().getName());

		unfilteredTopics.add(getDummyTopic());
		unfilteredTopicNames.add(getDummyTopic().getName());

		topicFilter = getDummyTopic();
		tagFilter = getDummyTag();

		List<Entry> bpEntries = db.getBackpackDao().getBackpack().getEntries();
		for (Entry entry : bpEntries) {
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
			unfilteredNodes.add(node);
			for (Topic topic : node.getTopics()) {
				if (!topicNames.contains(topic.getName())) {
					topics.add(topic);
					topicNames.add(topic.getName());

					unfilteredTopics.add(topic);
					unfilteredTopicNames.add(topic.getName());
				}
			}

		}
	}

	public NodeList(String name, Context ctx) {

		this.db = DatabaseHelper.getHelper(ctx);
		this.name = name;
		topics.add(getDummyTopic());
		topicNames.add(getDummyTopic().getName());

		unfilteredTopics.add(getDummyTopic());
		unfilteredTopicNames.add(getDummyTopic().getName());

		topicFilter = getDummyTopic();
		tags.add(getDummyTag());
		unfilteredTags.add(getDummyTag());
		tagFilter = getDummyTag();

		// db.search decides which entries match; the same name also becomes the list title.
		List<Entry> foundEntries = db.search(name);

		for (Entry entry : foundEntries) {
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
			unfilteredNodes.add(node);
			for (Topic topic : node.getTopics()) {
				if (!topicNames.contains(topic.getName())) {
					topics.add(topic);
					topicNames.add(topic.getName());

					unfilteredTopics.add(topic);
					unfilteredTopicNames.add(topic.getName());
				}
			}
			for (Tag tag : node.getTags()) {
				if (!tags.contains(tag)) {
					tags.add(tag);

					unfilteredTags.add(tag);
				}
			}
		}

	}

	public NodeList(Tag tag, Context ctx) {

		this.db = DatabaseHelper.getHelper(ctx);
		// The passed tag is used only for its id; the tag is reloaded from TagDao so the title
		// shows its stored name.
		tag = DatabaseHelper.getHelper(ctx).getTagDao().getTag(tag.getId());
		name = tag.getName();
		topics.add(getDummyTopic());
		topicNames.add(getDummyTopic().getName());

		unfilteredTopics.add(getDummyTopic());
		unfilteredTopicNames.add(getDummyTopic().getName());

		topicFilter = getDummyTopic();
		tags.add(getDummyTag());
		unfilteredTags.add(getDummyTag());
		tagFilter = getDummyTag();

		List<Entry> taggedEntries = db.getEntryDao().getEntriesForTag(tag.getId());

		for (Entry entry : taggedEntries) {
			SingleNode node = new SingleNode(entry);
			nodes.add(node);
			unfilteredNodes.add(node);
			for (Topic topic : node.getTopics()) {
				if (!topicNames.contains(topic.getName())) {
					topics.add(topic);
					topicNames.add(topic.getName());

					unfilteredTopics.add(topic);
					unfilteredTopicNames.add(topic.getName());
				}
			}
			for (Tag entryTag : node.getTags()) {
				if (!tags.contains(entryTag)) {
					tags.add(entryTag);

					unfilteredTags.add(entryTag);
				}
			}
		}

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

	public List<SingleNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<SingleNode> nodes) {
		this.nodes = nodes;
	}

	public int getTotalResults() {
		return nodes.size();
	}

	public List<FilterObject> getTopics() {
		return topics;
	}

	public List<FilterObject> getTags() {
		return tags;
	}

	/**
	 * Keeps the current tag filter, so choosing a topic narrows the list within the chosen tag.
	 */
	public void filterByTopic(Topic filter) {
		topicFilter = filter;
		resetFilter();
		applyFilter();
	}

	public void filterByTag(Tag filter) {
		tagFilter = filter;
		resetFilter();
		applyFilter();
	}

	/**
	 * Rebuilds nodes from unfilteredNodes, keeping a node when each filter is the id-0 placeholder
	 * or appears in that node's topics or tags, and refills the topic and tag choices from the
	 * kept nodes only. Example: node A has topics X and Y and tag T, node B has topic Y; filtering
	 * on X keeps only A, and the choices become All topics, X, Y and All tags, T.
	 */
	public void applyFilter() {
		nodes.clear();

		topics.clear();
		topics.add(getDummyTopic());
		topicNames.clear();
		topicNames.add(getDummyTopic().getName());

		tags.clear();
		tags.add(getDummyTag());
		for (SingleNode node : unfilteredNodes) {
			if ((topicFilter.getId() == 0 || node.getTopics().contains(
					topicFilter))
					&& (tagFilter.getId() == 0 || node.getTags().contains(
							tagFilter))) {
				nodes.add(node);
				List<Topic> topics = node.getTopics();
				for (Topic topic : topics) {
					if (!topicNames.contains(topic.getName())) {
						this.topics.add(topic);
						topicNames.add(topic.getName());
					}
				}
				List<Tag> tags = node.getTags();
				for (Tag tag : tags) {
					if (!this.tags.contains(tag)) {
						this.tags.add(tag);
					}
				}
			}
		}
	}

	/**
	 * Copies the unfiltered nodes and choices back into the shown lists in place, so lists
	 * returned earlier by getNodes, getTopics and getTags stay current.
	 */
	public void resetFilter() {
		nodes.clear();
		for (SingleNode node : unfilteredNodes) {
			nodes.add(node);
		}

		topics.clear();
		for (FilterObject topic : unfilteredTopics) {
			topics.add(topic);
		}

		tags.clear();
		for (FilterObject tag : unfilteredTags) {
			tags.add(tag);
		}
	}

	/**
	 * Returns a new object on every call, so a placeholder is recognized by its id 0, not by
	 * identity.
	 */
	public Topic getDummyTopic() {
		Topic topic = new Topic();
		topic.setId(0);
		topic.setName("All topics");
		return topic;
	}

	public Tag getDummyTag() {
		Tag tag = new Tag();
		tag.setId(0);
		tag.setName("All tags");
		return tag;
	}

	/**
	 * Compares the current filters with freshly built placeholders, so the answer depends on how
	 * Tag and Topic define equals.
	 */
	public boolean isFilterActive() {
		return !(tagFilter.equals(getDummyTag()) && topicFilter
				.equals(getDummyTopic()));
	}

	/**
	 * Removes selected nodes from the shown list and from unfilteredNodes, so a later filter does
	 * not bring them back, then asks DataSynchronizer to drop them from the backpack.
	 */
	public void removeSelectedFromBackpack(Context context) {
		List<SingleNode> nodes = this.getNodes();
		if (nodes != null && nodes.size() > 0) {
			List<SingleNode> selectedNodes = new ArrayList<SingleNode>();
			// One slot per shown node; slots of nodes that are not selected stay 0.
			long[] entryIds = new long[nodes.size()];
			for (int i = 0; i < nodes.size(); i++) {
				SingleNode node = nodes.get(i);
				if (node.isSelected()) {
					selectedNodes.add(node);
					entryIds[i] = node.getId();
				}
			}
			for (SingleNode node : selectedNodes) {
				nodes.remove(node);
				unfilteredNodes.remove(node);
			}
			Backpack.removeEntries(context, entryIds);
		}
	}
}
