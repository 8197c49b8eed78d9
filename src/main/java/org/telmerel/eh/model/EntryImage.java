/*
 * Holds one image of an entry field as plain data with no logic. The strings start as null and
 * orderNumber as 0 until they are set.
 */
package org.telmerel.eh.model;

/**
 * An image of an entry field, fetched from the image service by its id.
 */
public class EntryImage {

    private String imageId;
    private String imageCaption;
    /**
     * Nothing here checks that this file exists, unlike Attachment.isFileDownloaded.
     */
    private String localPath;
    private int orderNumber;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageCaption() {
        return imageCaption;
    }

    public void setImageCaption(String imageCaption) {
        this.imageCaption = imageCaption;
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
}
