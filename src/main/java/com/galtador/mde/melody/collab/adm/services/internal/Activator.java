package com.galtador.mde.melody.collab.adm.services.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

	// The bundle context, set while the bundle is started
	private static BundleContext _context;

	/**
	 * Returns the bundle context
	 * 
	 * @return the bundle context, or null if the bundle is not started
	 */
	public static BundleContext getContext() {
		return _context;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		// The context is kept in a static field so getContext works without an instance. stop
		// clears it, so it reads null once the bundle is stopped.
		_context = context;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		_context = null;
	}
}
