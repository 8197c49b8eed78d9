package org.telmerel.eh.model;

/**
 * A page such as "About", kept by name with its HTML.
 */
public class StaticPage {

    private long id;
    private String name;
    private String html;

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

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
