package Util;

//Global variables

public class GlobalInfo {

	//MySQL database information
	public static final String url = "jdbc:mysql://localhost:3306/r2";
	/**
	 * These are compile-time constants, so classes using them inline the values; changing them
	 * means recompiling those classes too.
	 */
	public static final String db_username = "root";
	public static final String db_password = ""; // Replace with your MySQL password

	//***************************************************************************************** 
	//Constants

	public static final int default_pwd_length = 6;	//Initial default length of password

}
