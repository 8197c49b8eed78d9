package org.telmerel.eh.model;

import java.io.File;
import java.net.URI;

/**
 * A document attached to an entry. Documents are fetched from the document service by their
 * relative URL, and once downloaded the local path points at the file.
 */
public class Attachment {

    /**
     * Type of an attachment that is a link to a page of the manual's site, opened in a browser and
     * never downloaded.
     */
    public static final String IOM_TYPE = "iom";

    private long id;
    private String name;
    private String type;
    private String url;
    private String hash;
    private String localPath;
    private int orderNumber;
    private boolean isProtected;
    private boolean accessible = true;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public boolean isProtected() {
        return isProtected;
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    public boolean isIomType() {
        return IOM_TYPE.equals(type);
    }

    public boolean isFileDownloaded() {
        return localPath != null && !localPath.isEmpty() && new File(localPath).exists();
    }

    public String relativeUrl() {
        return relativeUrl(url);
    }

    /**
     * The path of the URL without its leading slash, e.g. "documents/guide.pdf" for
     * "https://host/documents/guide.pdf"; null when the URL has no path.
     */
    public static String relativeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            String path = new URI(url).getPath();
            if (path == null || path.length() <= 1) {
                return null;
            }
            return path.substring(1);
        } catch (Exception e) {
            return null;
        }
    }
}
