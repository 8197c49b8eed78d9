package org.telmerel.eh.model;

/**
 * Something a node list can be filtered by: a topic or a tag. Two filter objects are equal when
 * they are of the same kind and have the same id. The name is what a filter list shows.
 */
public abstract class FilterObject {

    private long id;
    private String name;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((FilterObject) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Filter lists show the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
