/*
 * Stand-in for the Situate client library (not the maker's code): only the members the gateway calls.
 * A listener hears of the objects added, changed and deleted under the dn it subscribed to.
 */
package com.dallara.situate;

public interface DirectoryListener {

	void onObjectAdded(DirNameEntry entry, Attributes attrs, Acl acl);

	void onObjectModified(DirNameEntry entry, Attributes attrs, Acl acl);

	void onObjectDeleted(DirNameEntry entry, Attributes attrs);

	/** The directory server has confirmed the subscription. */
	void onConnected();

	/** The connection to the directory server has dropped. */
	void onLostConnection();
}
