package com.dallara.web.di;

import java.util.ArrayList;
import java.util.List;

/**
 * The service classes named in bootstrapconfig_web.xml, in file order, and their explicit
 * implementations.
 */
public class BootStrapConfig {

	private final List<String> classes = new ArrayList<>();
	private final List<ServiceImpl> implementations = new ArrayList<>();

	public List<String> getClasses() {
		return classes;
	}

	public List<ServiceImpl> getImplementations() {
		return implementations;
	}

	/**
	 * The explicit implementation for the class, or null when the config names none.
	 */
	public ServiceImpl getImplementationForClass(String name) {
		for (ServiceImpl impl : implementations) {
			if (impl.getName().equals(name)) {
				return impl;
			}
		}
		return null;
	}
}
