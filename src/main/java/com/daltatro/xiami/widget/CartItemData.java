/*
 * Plain public-field holder for an item name and its shop name.
 */
package com.daltatro.xiami.widget;

public class CartItemData {
	public String	itemName;
	public String shopName;
}
