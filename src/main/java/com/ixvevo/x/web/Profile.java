/*
 * Plain data holder for one connection profile; lists show its profileName.
 */
package com.ixvevo.x.web;

public class Profile {
	public long id;
	public String profileName;
	public String username;
	public String password;
	public String host;
	public String port;
	
	@Override
	public String toString() {
		return profileName;
	}
}
