/*
 * Plain public-field holder for a numeric id, a name and an image URL.
 */
package com.daltatro.xiami.widget;

public class CatData {
	public int		itemId;
	public String	itemName;
	public String	imageUrl;
}
