/*
 * Plain data holder for one ingredient; its string fields start empty, not null.
 */
package com.calrozo.cureit.model;

public class Ingredient {

	public String IngredientId = "";
	public String Name = "";
	public String Description = "";
	public String Wiki = "";
	public String ImageUrl = "";
	public boolean isSelected;
}
