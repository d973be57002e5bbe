/*
 * Holds one drawer entry for the adapter to render: an id fixed at construction, plus a display
 * name and a drawable resource id that can both be changed later.
 */
package com.quamefen.quamefen.Presentation.ui;

public class DrawerItem {

    String ItemName;
    int id;
    int imgResID;

    public DrawerItem(int id, String ItemName, int imgResID) {
        super();
        this.id = id;
        this.ItemName = ItemName;
        this.imgResID = imgResID;
    }

    public int getId() {
        return id;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String ItemName) {
        this.ItemName = ItemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }

}
