/*
 * Parses XMPP address strings and maps Smack presence modes to numeric states.
 */
package com.torlalin.carbeep.utilities;

import java.util.Locale;

import org.jivesoftware.smack.packet.Presence;

public class XMPPUtils{
	
	/**
	 * Returns the text before the first "@", so "bob@host/res" gives "bob"; without an "@",
	 * indexOf returns -1 and substring throws.
	 */
	public static String getUserId(String from) {
		return from.substring(0, from.indexOf("@"));
	}

	/**
	 * Drops everything from the first "/" and lowercases the rest, so "Bob@Host/Phone" becomes
	 * "bob@host".
	 */
	public static String getJID(String from) {		
        return from.split("/")[0].toLowerCase(Locale.US);		
    }
	
	// Maps a presence to a state: 3 do not disturb, 2 away, 1 online, 0 otherwise
	public static int getPresenceMode(Presence.Mode mode, boolean status){
		
		int userState = 0;

		if(mode == Presence.Mode.dnd)
		{
			userState = 3;
		}
		else if(mode == Presence.Mode.away || mode == Presence.Mode.xa)
		{
			userState = 2;
		}
		else if(status)
		{
			userState = 1;
		}
		
		return userState;
	}
}
