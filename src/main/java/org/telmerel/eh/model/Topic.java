package org.telmerel.eh.model;

import java.util.ArrayList;
import java.util.List;

import org.telmerel.eh.dao.DatabaseHelper;

/**
 * A topic of the handbook. Topics form a tree through parentCategoryId; the main topics have
 * parent 0. Icons are named after the css class name, e.g. "health-care" gives "icon_health_care".
 */
public class Topic extends FilterObject {

    private String description;
    private String type;
    private long parentCategoryId;
    private boolean hasSeeAllEntries;
    private String cssClassName;
    private int order;
    private int icon;
    private int background;
    private List<Topic> childTopics = new ArrayList<Topic>();
    private List<Long> entries = new ArrayList<Long>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(long parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public boolean isHasSeeAllEntries() {
        return hasSeeAllEntries;
    }

    public void setHasSeeAllEntries(boolean hasSeeAllEntries) {
        this.hasSeeAllEntries = hasSeeAllEntries;
    }

    public String getCssClassName() {
        return cssClassName;
    }

    public void setCssClassName(String cssClassName) {
        this.cssClassName = cssClassName;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public List<Topic> getChildTopics() {
        return childTopics;
    }

    public void addChildTopic(Topic topic) {
        childTopics.add(topic);
    }

    /**
     * Ids of the entries filed directly under this topic.
     */
    public List<Long> getEntries() {
        return entries;
    }

    /**
     * Icon name of a topic with a css class name, null for one without (a sub-topic, whose
     * parent's icon applies).
     */
    public String getIconName() {
        return cssClassName == null ? null : DatabaseHelper.getIconResourceNameForTopic(this);
    }

    public String getSideMenuIconName() {
        return getIconName();
    }
}
