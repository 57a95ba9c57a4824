package com.dallara.web.di;

/**
 * An explicit implementation named in the bootstrap config for one service class.
 */
public class ServiceImpl {

	private final String name;
	private final String implName;

	public ServiceImpl(String name, String implName) {
		this.name = name;
		this.implName = implName;
	}

	public String getName() {
		return name;
	}

	public String getImplName() {
		return implName;
	}
}
