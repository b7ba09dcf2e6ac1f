/*
 * SAX handler that builds a ParsedFeed from an Atom-style feed. Each entry element at depth 0
 * opens a DocEntry, which is filled from the text and attributes of its children and stored under
 * its title when the entry ends. Link elements go to the feed's links at depth 0, otherwise to the
 * open entry's links. The text buffer is recreated at every start tag, so only text after the
 * latest opening tag is captured. depth counts open elements other than feed, so the feed's direct
 * children sit at depth 0.
 */
package com.solnofen.facion.docs;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FeedHandler extends DefaultHandler {

	public ParsedFeed feed = null;
	private StringBuilder text;
	private int depth = 0;
	private DocEntry currentEntry = null;

	public FeedHandler() {
		super();
		this.feed = new ParsedFeed();
	}

	@Override
	public void characters(char buf[], int start, int length) {
		text.append(buf, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		if (localName.equalsIgnoreCase("entry")) {
			this.feed.entries.put(currentEntry.title, currentEntry);
			currentEntry = null;
		}

		// This runs after the entry branch has cleared currentEntry, so the entry's own end tag
		// sets no field.
		if (currentEntry != null) {
			if (localName.equalsIgnoreCase("id")) {
				currentEntry.id = text.toString();
			} else if (localName.equalsIgnoreCase("title")) {
				currentEntry.title = text.toString();
			} else if (qName.equalsIgnoreCase("gd:resourceId")) {
				currentEntry.resourceId = text.toString();
			} else if (qName.equalsIgnoreCase("docs:archiveStatus")) {
				currentEntry.state = text.toString();
			}
		}

		if (!localName.equalsIgnoreCase("feed")) {
			depth--;
		}

	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		text = new StringBuilder();

		if (localName.equalsIgnoreCase("entry")) {
			if (depth == 0) {
				currentEntry = new DocEntry();
			}
		} else if (localName.equalsIgnoreCase("content")) {
			if (depth != 0) {
				if (currentEntry != null) {
					currentEntry.contentType = atts.getValue("type");
					currentEntry.downloadUrl = atts.getValue("src");
				}
			}
		} else if (localName.equalsIgnoreCase("link")) {

			FeedLink link = new FeedLink();

			link.rel = atts.getValue("rel");

			// Any rel containing one of these markers is shortened to the marker, so the link is
			// stored under that short key.
			if (link.rel.contains("resumable-create-media")) {

				link.rel = "resumable-create-media";

			} else if (link.rel.contains("resumable-edit-media")) {

				link.rel = "resumable-edit-media";
			}

			link.type = atts.getValue("type");

			link.href = atts.getValue("href");

			if (depth == 0) {

				feed.links.put(link.rel, link);

			} else {

				if (currentEntry != null) {
					currentEntry.links.put(link.rel, link);
				}
			}
		}

		if (!localName.equalsIgnoreCase("feed")) {
			depth++;
		}

	}

}
