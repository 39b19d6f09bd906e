package com.weltaria.hotpano.local;

/**
 * One album group as EditAlbumActivity lists it: the album table's _id (or -1 for a group added
 * on the screen and not yet saved) and its name.
 */
public class AlbumCS {
	private int id;
	private String name;

	public AlbumCS(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
