package com.dallara.web.interceptor;

import com.dallara.situate.Attributes;
import com.dallara.situate.DirName;
import com.dallara.situate.DirectoryException;
import com.dallara.web.model.AttributesResourceEntries;
import com.dallara.web.model.AttributesResourceEntry;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * A resource for the tests, bound through a bootstrap config: it returns the attributes it is
 * posted as a one-entry list.
 */
@Path("echo")
public class EchoResource {

	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public AttributesResourceEntries echo(Attributes attrs) throws DirectoryException {
		return new AttributesResourceEntries(List.of(new AttributesResourceEntry(DirName.createFromString("/echo"), attrs)));
	}
}
