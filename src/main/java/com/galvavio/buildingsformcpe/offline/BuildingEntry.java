/*
 * Plain mutable record for one building: its display name, vertical range, chunk counts on each
 * axis and world top. fileName doubles as the stored id and as the base name of its .zip archive
 * and .jpeg image. index and listKey say where the entry sits in its source JSON list, and
 * position is the adapter slot the list last bound it to.
 */
package com.galvavio.buildingsformcpe.offline;

public class BuildingEntry
{
	private int index; 	// This is the index of the building in list
	private String listKey; // The key of the encapsulating list
	private String fileName;
	private String name;
	private int bottomY;
	private int topY;
	private int chunksOnY;
	private int chunksOnX;
	/**
	 * Set by the adapter on every bind and read when deleting; it is separate from index.
	 */
	private int position;
	private int worldTop;

	public BuildingEntry()
	{
		super();
	}

	public BuildingEntry(String name, int topY, int bottomY, int chunksOnX, int chunksOnY, int worldTop, String fileName)
	{
		this.name = name;
		this.topY = topY;
		this.bottomY = bottomY;
		this.chunksOnX = chunksOnX;
		this.chunksOnY = chunksOnY;
		this.fileName = fileName;
		this.worldTop = worldTop;
	}

	/**
	 * Only this constructor sets index; the other constructors leave it at 0.
	 */
	public BuildingEntry(int index, String listKey, String name, int topY, int bottomY, int chunksOnX, int chunksOnY, int worldTop, String fileName)
	{

		this(name, topY, bottomY, chunksOnX, chunksOnY, worldTop, fileName);
		this.index = index;
		this.listKey = listKey;
	}

	public int getBottomY()
	{
		return bottomY;
	}

	public void setBottomY(int bottomY)
	{
		this.bottomY = bottomY;
	}

	public void setListKey(String listKey)
	{
		this.listKey = listKey;
	}

	public String getListKey()
	{
		return listKey;
	}

	public void setChunksOnX(int chunksOnX)
	{
		this.chunksOnX = chunksOnX;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public int getChunksOnX()
	{
		return chunksOnX;
	}

	public void setChunksOnY(int chunksOnY)
	{
		this.chunksOnY = chunksOnY;
	}

	public void setName(String name)
	{

		this.name = name;
	}

	public int getChunksOnY()
	{
		return chunksOnY;
	}



	public void setPosition(int position)
	{
		this.position = position;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setTopY(int topY)
	{
		this.topY = topY;
	}

	/**
	 * For example, a file name abc gives abc.jpeg.
	 */
	public String getImageFileName()
	{
		return fileName + ".jpeg";
	}

	public void setWorldTop(int worldTop)
	{
		this.worldTop = worldTop;
	}

	public int getIndex()
	{
		return index;
	}

	public String getName()
	{
		return name;
	}


	public int getPosition()
	{
		return position;
	}

	public int getTopY()
	{
		return topY;
	}

	public int getWorldTop()
	{
		return worldTop;
	}
}
