/*
 * Serializable saved map search: a name, a list of disciplines and a Rectangle area, plus an
 * update time, exposed through plain accessors.
 */
package com.prirelio.android.model;

import java.io.Serializable;
import java.util.Date;

public class BookmarkModel implements Serializable {

	private static final long serialVersionUID = -4130389216485467002L;
	private String id;
	private String[] disciplines;
	private Rectangle rect;
	private Date updated_at;
	private String name;
	
	public String getId(){
		return id;
	}
	
	public String[] getDisciplines() {
		return disciplines;
	}
	
	/**
	 * Requires disciplines to be non-null and non-empty, since it reads index 0 directly.
	 */
	public String getFirstDiscipline(){
		return disciplines[0];
	}
	
	public void setDisciplines(String[] disciplines) {
		this.disciplines = disciplines;
	}
	
	public Rectangle getRect() {
		return rect;
	}
	
	public void setRect(Rectangle rect) {
		this.rect=rect;
	}
	
	public Date getUpdatedAt() {
		return updated_at;
	}

	public void setUpdatedAt(Date updated_at) {
		this.updated_at = updated_at;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
