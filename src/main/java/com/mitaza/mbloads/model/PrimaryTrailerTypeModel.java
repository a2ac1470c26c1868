package com.mitaza.mbloads.model;

/**
 * Holds a name, an id and a selection flag for the single-choice primary trailer type list.
 */
public class PrimaryTrailerTypeModel
{
	private String name;
	private String id;
	private boolean selected;

	public PrimaryTrailerTypeModel(String name, String id, boolean selected)
	{
		this.name = name;
		this.id = id;
		this.selected = selected;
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

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
