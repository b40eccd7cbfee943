package cn.meltavo.vpass.vo;

/** The signed-in user, as UserPrefs stores it. */
public final class User {
	/**
	 * User is not Serializable, so it cannot travel as a Serializable extra.
	 */
	public String userId;
	public String userName;
	public String gender;
	public String birthday;
	public String mobileNo;
	public String loginName;
}
