/*
 * Tests how a NodeList narrows its entries and its filter choices by tag and topic, how topic
 * lists are ordered, how the backpack counts and removes entries, and which topics the navigation
 * drawer shows. Each test first calls the inherited syncAll, so the database holds the data that
 * all the assertions expect. The two helpers turn the mixed lists into plain names and pick one
 * filter choice by its name.
 */
package org.telmerel.eh.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telmerel.eh.StubTest;
import org.telmerel.eh.dao.BackpackDao;
import org.telmerel.eh.dao.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ListRulesTest extends StubTest {

    /**
     * Casts each item to SingleNode or else to FilterObject, so a list holding any other type
     * fails here with a ClassCastException.
     */
    private static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof SingleNode ? ((SingleNode) item).getName() : ((FilterObject) item).getName());
        }
        return names;
    }

    /**
     * T is inferred from the caller, so the unchecked cast is only checked where the result is
     * used. A name that matches no choice throws an AssertionError, which fails the test and names
     * the missing choice.
     */
    private static <T extends FilterObject> T named(List<FilterObject> choices, String name) {
        for (FilterObject choice : choices) {
            if (choice.getName().equals(name)) {
                @SuppressWarnings("unchecked") T found = (T) choice;
                return found;
            }
        }
        throw new AssertionError("no choice " + name);
    }

    @Test
    public void filtersCombineAndNarrowTheChoicesUntilReset() throws Exception {
        syncAll();
        // With no filter set, each choice list begins with its "All" entry, followed by the real
        // topics or tags.
        NodeList list = new NodeList("safety", app);
        assertEquals(List.of("All topics", "Frameworks", "First Steps", "Shelter"), names(list.getTopics()));
        assertEquals(List.of("All tags", "ethics", "safety", "shelter"), names(list.getTags()));
        assertFalse(list.isFilterActive());

        // Picking the tag cuts the entries to one, and the topic choices shrink to the topics that
        // still hold an entry.
        list.filterByTag(named(list.getTags(), "shelter"));
        assertEquals(List.of("Shelter Standards"), names(list.getNodes()));
        assertEquals(List.of("All topics", "Shelter"), names(list.getTopics()));
        assertTrue(list.isFilterActive());

        // Choosing the dummy topic clears only the topic filter, so the earlier tag filter keeps
        // the list at one entry.
        list.filterByTopic(list.getDummyTopic());
        assertEquals("the tag filter still applies", List.of("Shelter Standards"), names(list.getNodes()));
        list.filterByTopic(named(list.getTopics(), "Shelter"));
        // With the topic and tag filters swapped, the same single entry remains.
        list.filterByTag(list.getDummyTag());
        assertEquals(List.of("Shelter Standards"), names(list.getNodes()));
        list.filterByTopic(list.getDummyTopic());
        // With both filters back on their dummies, the full three results come back and no filter
        // counts as active.
        assertEquals(3, list.getTotalResults());
        assertFalse(list.isFilterActive());
    }

    @Test
    public void topicListsPutSubTopicsBeforeEntriesAndSkipEmptyOnes() throws Exception {
        syncAll();
        // The second syncAll runs after login, so the data it loads is the data a logged-in user
        // gets.
        login();
        syncAll();
        // Under topic 31 the sub-topic comes before the entry. Under topic 3 only the sub-topic
        // that holds entries is listed.
        assertEquals(List.of("Shelter", "Security Briefing"), names(new NodeList(31, app).getNodes()));
        assertEquals(List.of("Field Work"), names(new NodeList(3, app).getNodes()));
    }

    @Test
    public void backpackCountsOnlyStoredEntriesAndRemovesTheSelected() throws Exception {
        syncAll();
        BackpackDao backpack = DatabaseHelper.getHelper(app).getBackpackDao();
        backpack.add(101);
        // A second add of 101 does not raise the count.
        backpack.add(101);
        backpack.add(103);
        backpack.add(999);
        // The count is 2 for 101 and 103, while the row for 999 is still found by
        // isEntryInBackpack, so getCount counts only ids that match stored entries.
        assertEquals(2, backpack.getCount());
        assertTrue(backpack.isEntryInBackpack(999));

        // This NodeList is checked against the backpack, and its topic choices cover only the
        // topics of the entries in it.
        NodeList list = new NodeList(app);
        assertEquals(List.of("All topics", "Frameworks", "First Steps"), names(list.getTopics()));
        list.getNodes().get(0).setSelected(true);
        // Removes the selected first row, which drops the result count from 2 to 1 and removes it
        // from the DAO as well.
        list.removeSelectedFromBackpack(app);
        assertEquals(1, list.getTotalResults());
        assertEquals(1, backpack.getCount());
        // Filtering again rebuilds the list from the backpack, so the removed entry must not come
        // back.
        list.filterByTopic(list.getDummyTopic());
        assertEquals("a removed entry stays out after filtering", 1, list.getTotalResults());
    }

    @Test
    public void drawerTopicsFollowTheTopicTypes() throws Exception {
        syncAll();
        List<Topic> drawer = DatabaseHelper.getNavigationDrawerTopics(app);
        // Four drawer topics, in the order the topic types give them.
        assertEquals(List.of("Frameworks", "Follow-Up", "Getting Ready", "Operations"), names(drawer));
        Topic frameworks = drawer.get(0);
        assertEquals(List.of("See all entries"), names(frameworks.getChildTopics()));
        // The "See all entries" child carries the parent topic's own id, here 1.
        assertEquals(1, frameworks.getChildTopics().get(0).getId());
        // Inside a drawer topic's children, "See all entries" can sit between real sub-topics
        // rather than first.
        assertEquals(List.of("Field Work", "See all entries", "Shelter", "Logistics"), names(drawer.get(3).getChildTopics()));
        assertEquals(List.of("First Steps", "Preparedness"), names(drawer.get(2).getChildTopics()));
    }
}
