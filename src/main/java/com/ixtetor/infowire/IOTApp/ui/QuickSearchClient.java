/*
 * Callback a SearchBox invokes whenever its search text changes or is cleared.
 */
package com.ixtetor.infowire.IOTApp.ui;

public interface QuickSearchClient {
	void quickSearchChanged();
}
