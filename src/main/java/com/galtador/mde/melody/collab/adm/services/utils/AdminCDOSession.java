package com.galtador.mde.melody.collab.adm.services.utils;

import org.eclipse.emf.cdo.net4j.CDONet4jSession;
import org.eclipse.emf.cdo.net4j.CDONet4jSessionConfiguration;
import org.eclipse.emf.cdo.net4j.CDONet4jUtil;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.view.CDOView;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.connector.IConnector;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.security.IPasswordCredentialsProvider;

/**
 * Client-side holder for a connector, a session opened at construction, and at most one lazily
 * opened transaction. cleanUp closes them in reverse order of opening.
 */
public class AdminCDOSession {

	/**
	 * The connector used to open the session
	 */
	protected IConnector connector = null;

	/**
	 * The credentials provider used to open a connection
	 */
	protected IPasswordCredentialsProvider credentialsProvider = null;

	/**
	 * The cdo session
	 */
	protected CDONet4jSession session = null;

	/**
	 * The cdo transaction
	 */
	protected CDOTransaction transaction = null;

	/**
	 * The repository name
	 */
	protected String repositoryName = null;

	/**
	 * Build a cdo session from the given parameters
	 * 
	 * @param connector
	 *            the connector used to open the session
	 * @param repositoryName
	 *            the repository name
	 */
	public AdminCDOSession(IConnector connector, String repositoryName) {
		this.repositoryName = repositoryName;
		this.connector = connector;
		this.session = getSession(connector);
	}

	/**
	 * Build a cdo session from the given parameters
	 * 
	 * @param connector
	 *            the connector used to open the session
	 * @param repositoryName
	 *            the repository name
	 * @param credentialProvider
	 *            an IPasswordCredentialsProvider used to open a session
	 */
	public AdminCDOSession(IConnector connector, String repositoryName,
			IPasswordCredentialsProvider credentialProvider) {
		this.repositoryName = repositoryName;
		this.connector = connector;
		// The provider must be assigned before getSession runs, because getSession reads it when
		// it configures the session.
		this.credentialsProvider = credentialProvider;
		this.session = getSession(connector);
	}

	/**
	 * Build a cdo session on the default connector
	 * 
	 * @param repositoryName
	 *            the repository name
	 */
	public AdminCDOSession(String repositoryName) {
		this.repositoryName = repositoryName;
		// Without a given connector, this constructor uses the in-JVM connector named "default".
		this.connector = getConnector();
		this.session = getSession(connector);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		// The JVM gives no guarantee about when or whether finalize runs, so callers should call
		// cleanUp themselves.
		cleanUp();
	}

	/**
	 * @return the transaction
	 */
	public CDOTransaction getTransaction() {
		// Only the first call opens a transaction. If a transaction was already opened with a
		// durable lock ID, this method returns that same one.
		if (transaction == null) {
			transaction = getTransaction(getSession());
		}
		return transaction;
	}

	public CDOTransaction getTransaction(String durableLockId) {
		// The durable lock ID is used only if no transaction is open yet. Otherwise the existing
		// transaction is returned, whatever ID it was opened with.
		if (transaction == null) {
			transaction = getTransaction(this.getSession(), durableLockId);
		} else {
			System.out.println("Transaction has already been opened.");
		}
		return transaction;
	}

	/**
	 * @return the session
	 */
	public CDONet4jSession getSession() {
		if (session == null) {
			session = getSession(this.getConnector());
		}
		return session;
	}

	/**
	 * Try to close the CDO View, then the session and at last the connection.
	 */
	public void cleanUp() {
		// using static method to ensure it can be called from finalize (if other
		// references are lost)
		cleanUp(connector, session, transaction);
	}

	/**
	 * @param session
	 * @return a read-only view
	 */
	public static CDOView getView(CDONet4jSession session) {
		return session.openView();
	}

	/**
	 * @param session
	 * 
	 * @return a write-able transaction
	 */
	public static CDOTransaction getTransaction(CDONet4jSession session) {
		try {
			return session.openTransaction();
		} catch (IllegalStateException exception) {
			System.out.println(exception.getMessage());
			throw exception;
		}
	}

	/**
	 * @param session
	 * @param durableLockId
	 * @return a write-able transaction
	 */
	public static CDOTransaction getTransaction(CDONet4jSession session, String durableLockId) {
		// An IllegalStateException is rethrown. Any other failure is printed and the method
		// returns null.
		try {

			// open a CDO transaction bound to the given durable lock id
			return session.openTransaction(durableLockId);
		} catch (IllegalStateException exception) {
			System.out.println(exception.getMessage());
			throw exception;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Open a new authentified session
	 * 
	 * @param connector
	 *            the connector
	 * @return the new session
	 */
	public CDONet4jSession getSession(IConnector connector) {
		// connect
		CDONet4jSessionConfiguration sessionConfiguration = CDONet4jUtil.createNet4jSessionConfiguration();
		sessionConfiguration.setConnector(connector);

		// set repository name
		sessionConfiguration.setRepositoryName(this.repositoryName);
		// Without a credentials provider, the session is opened with no credentials.
		if (this.credentialsProvider != null) {
			sessionConfiguration.setCredentialsProvider(this.credentialsProvider);
		}

		return sessionConfiguration.openNet4jSession();
	}

	/**
	 * Retrieves the default connector
	 * 
	 * @return the default connector
	 */
	public IConnector getConnector() {
		// Before the connector is looked up, the shared container is prepared with the Net4j, JVM
		// and CDO Net4j factories. It is activated only if it is not already active.
		if (connector == null) {

			// get the container
			IManagedContainer container = CollabAdminServices.getPluginContainer();

			// prepare for Net4J use
			Net4jUtil.prepareContainer(container);
			JVMUtil.prepareContainer(container);
			CDONet4jUtil.prepareContainer(container);

			// activate container if needed
			if (!container.isActive()) {
				container.activate();
			}

			connector = JVMUtil.getConnector(container, "default");
		}
		return connector;
	}

	/**
	 * Used internally to cleanly close view (or transaction), session, connector (in this order).<br>
	 * <br>
	 * Can be used to close objects by absolute methods, it is especially useful if only a subset of these objects can be cleanly closed<br>
	 * <br>
	 * Cleanly means that if views or transactions are opened thev will be properly closed, then potential opened session is closed,<br>
	 * at last the potential opened connector is closed.
	 * 
	 * @param connector
	 *            a potential opened connector (will be closed if not null)
	 * @param session
	 *            a potential opened session (will be closed if not null)
	 * @param view
	 *            a potential opened view or transaction (will be closed if not null)
	 */
	private static void cleanUp(IConnector connector, CDONet4jSession session, CDOView view) {
		// Each close runs in its own try block, so a failure in one step does not skip the later
		// ones. The order is view, then session, then connector.
		try {
			if (view != null) {
				view.close();
			}
		} catch (Exception e) {
			// Ignore, initiate the next step
		}

		try {
			if (session != null) {
				session.close();
			}
		} catch (Exception e) {
			// Ignore, initiate the next step
		}

		try {
			if (connector != null) {
				connector.close();
			}
		} catch (Exception e) {
			// Ignore, initiate the next step
		}
	}
}
