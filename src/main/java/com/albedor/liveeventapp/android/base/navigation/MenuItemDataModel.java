/*
 * Mutable bean for a drawer item whose natural order compares only the order field, so two items
 * with equal order compare as 0 even when every other field differs.
 */
package com.albedor.liveeventapp.android.base.navigation;

/**
 * One item of the navigation drawer menu; items are sorted by their order.
 */
public class MenuItemDataModel implements Comparable<MenuItemDataModel> {
    private String name;
    private String label;
    private boolean loginRequired;
    private String url;
    private int order;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public void setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * order has a setter but no getter. Only compareTo reads it, and an item whose order was never
     * set sorts as 0.
     */
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(MenuItemDataModel other) {
        // Integer.compare avoids the overflow a subtraction would hit: Integer.MIN_VALUE against 1
        // gives a negative result, whereas MIN_VALUE - 1 would wrap to a positive one. A null
        // other throws NullPointerException.
        return Integer.compare(order, other.order);
    }
}
