/*
 * Groups a category id and name with its sub-entries, starting with an empty list.
 */
package com.daltatro.xiami.widget;

import java.util.ArrayList;
import java.util.List;

public class CatList {

	public int	categoryId;
	public String categoryName;
	public List<CatData> subCategory = new ArrayList<CatData>();
}
