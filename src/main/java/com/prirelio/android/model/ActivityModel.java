/*
 * Serializable data holder for one activity, with accessors plus a few derived values: a short
 * snippet of the description, a frontend URL built from the id, a pictogram URL built from the
 * discipline, and an enrollment check that compares user ids. Enrollment is tracked in three
 * separate places (the enrolled flag, enrolled_count and the enrolled_users array), and no method
 * here keeps them in step with one another. The location is a two-slot array rather than separate
 * fields, so its index order matters to every reader and writer.
 */
package com.prirelio.android.model;

import com.prirelio.android.api.PrirelioHttpConfig;
import com.prirelio.android.model.time.TimeModel;

import java.io.Serializable;
import java.util.Date;

public class ActivityModel implements Serializable{
	private static final long serialVersionUID = 255037112678530741L;
	private static final int SNIPPET_MAX_LENGTH = 50;
	private String id;
	private String location_name;
	private Integer location_zoom;
	private String discipline;
	/**
	 * Index 0 is longitude and index 1 is latitude; setLon and setLat write into this array in
	 * place.
	 */
	private double[] location = new double[2];
	private String description;
	private UserModel author;
	private TimeModel time;
	private int comments_count;
	private int enrolled_count;
	private String status;
	private Date updated_at;
	private boolean enrolled;
	private UserModel[] enrolled_users;
	private boolean professional;
	private UserModel[] liked_users;
	private int liked_count;
	public final static String PAST_STATE = "past";
	public final static String CANCELED_STATE = "canceled";
	
	/**
	 * Public and defaulting to true, so callers can read or flip it without the accessors.
	 */
	public boolean visible = true;
		
	public ActivityModel(){
		
	}
	
	/**
	 * Strips newline characters and then keeps at most 50 characters, always appending "...". An
	 * 80-character description gives its first 50 characters plus "...", and a 10-character one
	 * gives all 10 plus "...". The stripped text is written back into description, so later
	 * getDescription calls also return it without newlines. description must be non-null.
	 */
	public String getSnippet(){
		description = description.replaceAll("\\n", "");
		int snippetLength = (description.length()<=SNIPPET_MAX_LENGTH)?(description.length()):(SNIPPET_MAX_LENGTH);
		return description.substring(0, snippetLength)+"...";
	}
	
	public String getId() {
		return id;
	}


	public String getDiscipline() {
		return discipline;
	}


	public Date getUpdatedAt() {
		return updated_at;
	}


	public double getLon() {
		return location[0];
	}


	public void setLon(double lon) {
		this.location[0] = lon;
	}


	public double getLat() {
		return location[1];
	}


	public void setLat(double lat) {
		this.location[1] = lat;
	}


	public String getDescription() {
		return description;
	}


	public UserModel getAuthor() {
		return author;
	}

	public void setAuthor(UserModel author){
		this.author = author;
	}

	public String getStatus() {
		return status;
	}


	public boolean isProfessional() {
		return professional;
	}


	public int getEnrolledCount() {
		return enrolled_count;
	}
	
	/**
	 * Changes only the counter; the enrolled_users array is grown separately by addEnrolledUser.
	 */
	public int incEnrolledCount() {
		enrolled_count++;
		return enrolled_count;
	}
	
	public int getCommentsCount() {
		return comments_count;
	}
	
	public int incCommentCount(){
		comments_count++;
		return comments_count;
	}

	public void setDiscipline(String discipline) {
		this.discipline = discipline;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public TimeModel getTime() {
		return time;
	}

	public void setTime(TimeModel time) {
		this.time = time;
	}

	/**
	 * Matches users by id with equals, stopping at the first hit, and ignores the enrolled flag.
	 * enrolled_users, loggedInUser and each enrolled user's id must be non-null.
	 */
	public boolean isEnrolled(UserModel loggedInUser){
		boolean isEnrolled = false;
		for(UserModel enrolledUser:enrolled_users){
			if(enrolledUser.getId().equals(loggedInUser.getId())){
				isEnrolled = true;
				break;
			}
		}
		return isEnrolled;
	}

	public void setEnrolled(boolean enrolled) {
		this.enrolled = enrolled;
	}
	
	public UserModel[] getEnrolledUsers(){
		return enrolled_users;
	}

	
	/**
	 * Copies into a new array one slot longer and puts the new user in the last slot, where i ends
	 * after the loop. For example, with 3 users the array grows to length 4 and the new user lands
	 * at index 3. Callers holding the old array do not see the addition, and duplicates are not
	 * checked.
	 */
	public UserModel[] addEnrolledUser(UserModel userModel) {
		UserModel[] updatedEnrolledUsers = new UserModel[enrolled_users.length+1];
		int i = 0;
		for (i = 0; i < enrolled_users.length; i++) {
			updatedEnrolledUsers[i] = enrolled_users[i];
		}
		updatedEnrolledUsers[i] = userModel;
		enrolled_users = updatedEnrolledUsers;
		return enrolled_users;
	}

	/**
	 * Result is the configured frontend URL, then "#activities/", then the id.
	 */
	public String getUrlString(){
		String URL_ACCESS_PATH= "#activities/";
		return PrirelioHttpConfig.getFrontendUrl()+URL_ACCESS_PATH+id;
	}

	public Integer getLocationZoom() {
		return location_zoom;
	}
	public void setLocationZoom(int locationZoom) {
		this.location_zoom = locationZoom;
	}
	public String getLocationName() {
		return location_name;
	}
	public void setLocationName(String locationName) {
		this.location_name = locationName;
	}
	
	public int getLikedCount(){
		return liked_count;
	}
	public UserModel[] getLikedUsers(){
		return liked_users;
	}
	
	/**
	 * Joins a fixed base path, the discipline and ".png"; a null discipline yields "null.png".
	 */
	public String getDisciplinePictogram(){
		String fbDisciplinesPath =  "http://static.activities.example/frontend/images/fb-disciplines/";
		return fbDisciplinesPath+discipline+".png";
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
}
