/*
 * Adds nothing to its parent; it inherits the branded title-bar setup unchanged.
 */
package com.ixtetor.infowire.IOTApp.activities;

public class ActivityWithList extends ActivityWithStandardTitle {
}
