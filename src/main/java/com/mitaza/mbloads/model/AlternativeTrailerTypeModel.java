/*
 * Holds one trailer type by name and id with a selected flag; all three are set in the constructor
 * and can be changed later through setters.
 */
package com.mitaza.mbloads.model;

public class AlternativeTrailerTypeModel
{
	String name;
	boolean selected = false;
	private String id;

	public AlternativeTrailerTypeModel(String name, String id, boolean selected)
	{
		this.name = name;
		this.selected = selected;
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
