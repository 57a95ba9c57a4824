/*
 * Guice module that binds each service class named in the bootstrap config to an implementation
 * class, and binds ConfigManager to one ConfigManagerImpl built from the install path and gateway
 * settings. The implementation name defaults to the service name plus "Impl" unless the config
 * names one explicitly. Both classes are loaded by name. If either class is missing, a warning is
 * logged and that service is skipped, so creating the injector still succeeds.
 */
package com.dallara.web.server;

import com.dallara.web.di.BootStrapConfig;
import com.dallara.web.di.ServiceImpl;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.resteasy.plugins.guice.ext.RequestScopeModule;

public class ApplicationServletModule extends RequestScopeModule {

	private static final Log log = LogFactory
			.getLog(ApplicationServletModule.class);

	private String installPath;
	private GatewayConfig gatewayConfig;
	private final BootStrapConfig bootStrapConfig;

	public ApplicationServletModule(String installPath,
			GatewayConfig gatewayConfig, BootStrapConfig config) {
		this.installPath = installPath;
		this.gatewayConfig = gatewayConfig;

		this.bootStrapConfig = config;
	}

	protected void configure() {
		// Calls the parent first so that the parent module's own bindings are installed along with
		// the service bindings.
		super.configure();

		List<String> classes = bootStrapConfig.getClasses();

		for (Iterator<String> iterator = classes.iterator(); iterator.hasNext();) {
			String service = iterator.next();

			// normal class to implementation pattern
			String serviceName = service + "Impl";

			ServiceImpl serviceImpl = null;

			// Example: "p.Foo" with no explicit entry binds p.Foo to p.FooImpl, while an entry
			// naming "p.Bar" binds p.Foo to p.Bar.
			if (bootStrapConfig.getImplementationForClass(service) != null) {
				// there is an explicit implementation
				serviceImpl = bootStrapConfig.getImplementationForClass(service);
				serviceName = serviceImpl.getImplName();
			}

			if (service != null && service.length() > 0) {
				log.debug("Registering service: " + service
						+ " to implementation: " + serviceName);
				try {
					Class serviceClass = Class.forName(service);
					Class serviceImplClass = Class.forName(serviceName);

					// An implementation equal to the service gets an untargetted binding, because
					// Guice rejects a binding that points to itself.
					if (service.equals(serviceName)) {
						this.bind(serviceClass);
					} else {
						this.bind(serviceClass).to(serviceImplClass);
					}
				} catch (ClassNotFoundException e) {
					log.warn("Unable to find class, cannot register in dependency injection framework. "
							+ e.getMessage());
				}

			}

		}

		this.bind(ConfigManager.class).toInstance(new ConfigManagerImpl(installPath,gatewayConfig));
	}

}
