/*
 * Declares a single callback, loadNext, with no arguments and no result.
 */
package com.torlalin.carbeep.interfaces;

public interface LoadNextListener {
	public void loadNext();
}
