/*
 * Starts an OSGi framework obtained through ServiceLoader, with its storage in a temporary folder,
 * and installs the compiled classes as a bundle. The test checks that the Activator's static
 * getContext returns the bundle's context once the bundle is started and null once it is stopped.
 */
package com.galtador.mde.melody.collab.adm.services.internal;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The plug-in started and stopped as a bundle in Equinox.
 */
public class ActivatorTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Test
	public void theFrameworkStartsAndStopsTheBundle() throws Exception {
		File classes = new File("target/classes");
		Manifest manifest;
		try (InputStream in = new FileInputStream(new File(classes, "META-INF/MANIFEST.MF"))) {
			manifest = new Manifest(in);
		}
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getRoot().getPath());
		// Passes the manifest's Import-Package value as extra system packages, so the framework
		// exports from the test class path every package the bundle imports.
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				manifest.getMainAttributes().getValue(Constants.IMPORT_PACKAGE));
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			// A reference: URL installs the class folder in place instead of copying it into
			// storage.
			Bundle bundle = framework.getBundleContext().installBundle("reference:" + classes.toURI());
			bundle.start();
			// Loaded through the bundle, so the static context read is that of the bundle's own
			// Activator class and not the test class path's copy.
			Method getContext = bundle.loadClass(Activator.class.getName()).getMethod("getContext");
			assertSame(bundle.getBundleContext(), getContext.invoke(null));
			bundle.stop();
			assertNull(getContext.invoke(null));
		} finally {
			framework.stop();
			// Waits up to ten seconds for the framework to stop.
			framework.waitForStop(10000);
		}
	}
}
