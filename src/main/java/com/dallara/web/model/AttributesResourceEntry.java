/*
 * Pairs a directory name with its attributes and writes both as one JSON object through the
 * JSONUtils builder, which does the encoding of each value.
 */
package com.dallara.web.model;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.JSONUtils;
import com.dallara.situate.NoJSONMappingException;

/**
 * One directory object, its dn and its attributes, written as {"dn": ..., "attrs": {...}}.
 */
public class AttributesResourceEntry {

	private final DirName dn;
	private final Attributes attrs;

	public AttributesResourceEntry(DirName dn, Attributes attrs) {
		this.dn = dn;
		this.attrs = attrs;
	}

	/**
	 * Any NoJSONMappingException from the builder propagates, and AttributesResourceEntries.toJSON
	 * passes it on in the same way.
	 */
	public String toJSON() throws NoJSONMappingException {
		return JSONUtils.create()
				.startObject()
				.append("dn", dn)
				.append("attrs", attrs)
				.endObject()
				.toString();
	}
}
