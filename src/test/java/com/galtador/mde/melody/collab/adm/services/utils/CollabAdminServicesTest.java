/*
 * Hosts two in-memory repositories in the shared plug-in container: one with no users, so it asks
 * for no credentials, and one with a single user in a file user manager. The tests open a session
 * on the open repository and look up repositories, user managers and container elements through
 * CollabAdminServices.
 */
package com.galtador.mde.melody.collab.adm.services.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galtador.mde.melody.collab.adm.services.example.AdminServicesExample;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.net4j.util.security.IUserManager;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The session and server look-up services against a CDO server hosted in this JVM, in memory.
 */
public class CollabAdminServicesTest {

	static final String OPEN = "open";

	static final String SECURED = "secured";

	static final String USERS_FILE = "target/secured-users.properties";

	@BeforeClass
	public static void host() {
		// With no users the users file is never read, so null is passed.
		AdminServicesExample.host(OPEN, null);
		AdminServicesExample.host(SECURED, USERS_FILE, "admin:secret");
	}

	@Test
	public void adminCDOSessionOpensOnTheDefaultConnectorAndClosesAll() throws Exception {
		// The single-argument constructor opens a session with no credentials, which only works on
		// the repository without users.
		AdminCDOSession session = new AdminCDOSession(OPEN);
		CDOTransaction transaction = session.getTransaction();
		transaction.createResource("/session");
		transaction.commit();
		assertTrue(AdminCDOSession.getView(session.getSession()).hasResource("/session"));
		// cleanUp has to close the transaction, the session and the connector, as the three checks
		// below show.
		session.cleanUp();
		assertTrue(transaction.isClosed());
		assertTrue(session.getSession().isClosed());
		assertTrue(session.getConnector().isClosed());
	}

	@Test
	public void getRepositoryAndGetAllRepositoriesFindTheServersRepositories() {
		assertEquals(SECURED, CollabAdminServices.getRepository(SECURED).getName());
		assertTrue(CollabAdminServices.getAllRepositories().stream().map(IRepository::getName)
				.collect(Collectors.toSet()).containsAll(Arrays.asList(OPEN, SECURED)));
	}

	@Test
	public void getUserManagerAndGetElementFindTheServersElements() {
		// Looks up the user manager by factory type and users file, and it must be the same
		// instance the secured repository's session manager uses.
		IUserManager userManager = CollabAdminServices.getUserManager("file", USERS_FILE);
		assertSame(((InternalRepository) CollabAdminServices.getRepository(SECURED)).getSessionManager()
				.getUserManager(), userManager);
		// A users file that was never registered yields null.
		assertNull(CollabAdminServices.getUserManager("file", "other"));
		assertTrue(CollabAdminServices.getRegisteredUserManagers().contains(userManager));
		// getElement takes a product group, a factory type and a description, and here finds the
		// repository that host registered.
		assertSame(CollabAdminServices.getRepository(OPEN),
				CollabAdminServices.getElement("org.eclipse.emf.cdo.server.repositories", "default", OPEN));
	}
}
