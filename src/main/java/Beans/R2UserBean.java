package Beans;

import java.io.Serializable;

/**
 * The logged-in user, kept in the session as "currentSessionUser". userID is the MySQL UserID;
 * docID is the _id of the user's djondb or MongoDB document.
 */
public class R2UserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String docID;
	private int userID;
	private boolean valid;

	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }

	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	public String getDocID() { return docID; }
	public void setDocID(String docID) { this.docID = docID; }

	public int getUserID() { return userID; }
	public void setUserID(int userID) { this.userID = userID; }

	public boolean isValid() { return valid; }
	public void setValid(boolean valid) { this.valid = valid; }
}
