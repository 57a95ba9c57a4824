/*
 * Writes a list of entries as a JSON array by joining each entry's own toJSON output, so the
 * element format is set entirely by AttributesResourceEntry.
 */
package com.dallara.web.model;

import com.dallara.situate.NoJSONMappingException;

import java.util.List;

/**
 * A list of directory objects, written as a JSON array of entries.
 */
public class AttributesResourceEntries {

	private final List<AttributesResourceEntry> entries;

	public AttributesResourceEntries(List<AttributesResourceEntry> entries) {
		this.entries = entries;
	}

	public String toJSON() throws NoJSONMappingException {
		StringBuilder json = new StringBuilder("[");
		for (AttributesResourceEntry entry : entries) {
			// The builder holds only "[" until the first entry is added, so a length above 1 means
			// a comma is needed; an empty list gives "[]".
			if (json.length() > 1) {
				json.append(',');
			}
			json.append(entry.toJSON());
		}
		return json.append(']').toString();
	}
}
