package com.galvatro.android53kf.entities;

/**
 * One sample line of the font size screen: its text, the side it is shown on (1 left, 2 right)
 * and the text size in sp.
 */
public class FontSizeEntity {
	private String name;
	private int side;
	private int size;

	public FontSizeEntity(String name, int side, int size) {
		this.name = name;
		this.side = side;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public int getSide() {
		return side;
	}

	public int getSize() {
		return size;
	}
}
