/*
 * Data holder for one remedy together with its linked ingredients, ailments and comments; the list
 * fields start empty, never null. Equality and hashing look only at Name and RemedyGUID. So two
 * remedies with the same pair count as one in hash-based collections, whatever their counts, lists
 * or other fields hold.
 */
package com.calrozo.cureit.model;

import java.util.ArrayList;

public class Remedy {
	public String RemedyGUID = "";
	public String Name = "";
	public String Title = "";
	public String Description = "";
	public int NoOfLikes;
	public int NoOfDislikes;
	public int NoOfComments;
	public String CreatedBy = "";
	public ArrayList<Ingredient> Ingredients = new ArrayList<Ingredient>();
	public ArrayList<Ailment> Ailments = new ArrayList<Ailment>();
	public ArrayList<RemedyComment> Comments = new ArrayList<RemedyComment>();
	public String TinyUrl ="";
	public String Source = "";
	public boolean IsFavorite;

	/**
	 * Combines the same two fields that equals compares, with a null field counting as 0, so
	 * remedies that are equal always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((Name == null) ? 0 : Name.hashCode());
		result = prime * result
				+ ((RemedyGUID == null) ? 0 : RemedyGUID.hashCode());
		return result;
	}

	/**
	 * Null-safe on both fields, so two null values match; the exact class is required, so an
	 * instance of a subclass is never equal to a plain Remedy.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Remedy other = (Remedy) obj;
		if (Name == null) {
			if (other.Name != null)
				return false;
		} else if (!Name.equals(other.Name))
			return false;
		if (RemedyGUID == null) {
			if (other.RemedyGUID != null)
				return false;
		} else if (!RemedyGUID.equals(other.RemedyGUID))
			return false;
		return true;
	}
}
