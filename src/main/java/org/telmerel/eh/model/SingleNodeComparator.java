package org.telmerel.eh.model;

import java.util.Comparator;

/**
 * Orders a topic's list: sub-topics first, then entries, each by name ignoring case.
 */
public class SingleNodeComparator implements Comparator<SingleNode> {

    @Override
    public int compare(SingleNode a, SingleNode b) {
        boolean aIsTopic = "topic".equals(a.getType());
        boolean bIsTopic = "topic".equals(b.getType());
        if (aIsTopic != bIsTopic) {
            return aIsTopic ? -1 : 1;
        }
        String aName = a.getName() == null ? "" : a.getName();
        String bName = b.getName() == null ? "" : b.getName();
        return aName.compareToIgnoreCase(bName);
    }
}
