/*
 * Serializable comment holding an id, a creation date, the body text and the authoring user. Every
 * field except id has a setter, so the id can only come from outside this class's methods, for
 * example by deserialization.
 */
package com.prirelio.android.model;

import java.io.Serializable;
import java.util.Date;

public class CommentModel implements Serializable{
	private static final long serialVersionUID = -5990771357884652853L;
	private String id;
	private Date created_at;
	private String body;
	private UserModel author;
	
	public CommentModel(){
		
	}
	
	public void setCreatedAt(Date date){
		this.created_at = date;
	}
	
	public void setBody(String body){
		this.body = body;
	}
	
	public void setAuthor(UserModel user){
		this.author = user;
	}
	
	
	public String getId() {
		return id;
	}

	public Date getCreatedAt() {
		return created_at;
	}

	public String getBody() {
		return body;
	}

	public UserModel getAuthor() {
		return author;
	}
	
	
}
