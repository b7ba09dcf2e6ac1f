/*
 * Plain holder for a link's rel, type and href attributes, filled in by FeedHandler.
 */
package com.solnofen.facion.docs;

public class FeedLink {

	public String rel;
	public String type;
	public String href;

}
