/*
 * Callbacks for the two outcomes of a licence prompt.
 */
package com.epson.cameracopy.alt;

/**
 * What LicenseDialog runs when the user agrees to the licence or declines it.
 */
public interface LicenseAction {
	void agreeAction();

	void disagreeAction();
}
