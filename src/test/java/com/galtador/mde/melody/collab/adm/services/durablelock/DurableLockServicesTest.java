/*
 * Hosts one in-memory repository with three users once for the whole class, and each test then
 * creates and durably locks its own resources through AdminServicesExample.lock before reading
 * them back with DurableLockServices or LockServices. The list that lock returns holds the durable
 * locking id first, then the ids of the locked resources in path order, with the first
 * write-locked and the rest read-locked. All tests share the repository and its lock areas, so
 * each one uses its own path prefix and looks up only the area whose id it got back.
 */
package com.galtador.mde.melody.collab.adm.services.durablelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galtador.mde.melody.collab.adm.common.locks.CDOIDEObjectBuffer;
import com.galtador.mde.melody.collab.adm.common.locks.CDOLockAreaBuffer;
import com.galtador.mde.melody.collab.adm.services.example.AdminServicesExample;
import com.galtador.mde.melody.collab.adm.services.utils.AdminCDOSession;
import com.galtador.mde.melody.collab.adm.services.utils.CollabAdminServices;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIDUtil;
import org.eclipse.emf.cdo.common.lock.IDurableLockingManager.LockGrade;
import org.eclipse.emf.cdo.server.IStoreAccessor;
import org.eclipse.emf.cdo.server.StoreThreadLocal;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.net4j.util.concurrent.IRWLockManager.LockType;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lock and session services against a CDO server hosted in this JVM, in memory.
 */
public class DurableLockServicesTest {

	static final String REPO = "locks";

	/**
	 * The last user passed to host below; the tests log in with it to open admin sessions.
	 */
	static final String ADMIN = "admin:secret";

	@BeforeClass
	public static void host() {
		// Users are given as user:password and are added to a file user manager kept at this path,
		// so the repository asks every session for credentials.
		AdminServicesExample.host(REPO, "target/locks-users.properties", "alice:a", "bob:b", ADMIN);
	}

	@AfterClass
	public static void stop() {
		// Deactivates the shared plug-in container that holds the repository and the JVM acceptor.
		LifecycleUtil.deactivate(CollabAdminServices.getPluginContainer());
	}

	/** Locks of the area in the lock list, or null */
	static Map<CDOID, LockGrade> area(String userID, boolean filter, String lockId) {
		for (CDOLockAreaBuffer buffer : DurableLockServices.getLocks(REPO, userID, filter)) {
			if (buffer.getDurableLockingID().equals(lockId)) {
				return buffer.getLocks();
			}
		}
		return null;
	}

	@Test
	public void getLocksListsTheAreasOfTheUsersWithThePrefix() throws Exception {
		List<Object> alice = AdminServicesExample.lock(REPO, "alice:a", "/list/a", "/list/b");
		List<Object> bob = AdminServicesExample.lock(REPO, "bob:b", "/list/c");
		// An empty prefix matches every user, so the first user's area is listed.
		Map<CDOID, LockGrade> locks = area("", true, (String) alice.get(0));
		assertEquals(LockGrade.WRITE, locks.get(alice.get(1)));
		assertEquals(LockGrade.READ, locks.get(alice.get(2)));
		// The single-argument getLocks takes no user, so the second user's area is listed as well.
		assertTrue(DurableLockServices.getLocks(REPO).stream().anyMatch(b -> b.getDurableLockingID().equals(bob.get(0))));
		// The prefix "ali" still matches the first user and yields the same locks, while the
		// second user's area is left out.
		assertEquals(locks, area("ali", true, (String) alice.get(0)));
		assertEquals(null, area("ali", true, (String) bob.get(0)));
	}

	@Test
	public void getLocksFiltersLocksThatTheLockManagerDoesNotHold() throws Exception {
		String lockId = (String) AdminServicesExample.lock(REPO, "alice:a", "/filter/a").get(0);
		CDOID deleted = CDOIDUtil.createLong(Integer.MAX_VALUE);
		InternalRepository repository = (InternalRepository) CollabAdminServices.getRepository(REPO);
		// The store writer is put in the thread-local accessor so the lock below is written
		// straight into the stored area without passing through the lock manager.
		StoreThreadLocal.setAccessor(repository.getStore().getWriter(null));
		try {
			((IStoreAccessor.DurableLocking) StoreThreadLocal.getAccessor()).lock(lockId, LockType.WRITE,
					Collections.singleton(repository.getLockingManager().getLockKey(deleted, repository.getBranchManager()
							.getMainBranch())));
		} finally {
			// Releasing in finally keeps the accessor from staying bound to this thread if the
			// lock call throws.
			StoreThreadLocal.release();
		}
		// Unfiltered, the area shows the write lock on the id that has no object.
		assertEquals(LockGrade.WRITE, area("alice", false, lockId).get(deleted));
		// Filtered, only the lock on the resource created above remains, because the lock manager
		// does not hold the other one.
		assertEquals(1, area("alice", true, lockId).size());
	}

	@Test
	public void getLockReadsTheAreaAndGetUserIdItsOwner() throws Exception {
		List<Object> locked = AdminServicesExample.lock(REPO, "bob:b", "/read/a");
		CDOLockAreaBuffer buffer = DurableLockServices.getLock(REPO, (String) locked.get(0));
		assertEquals("bob", buffer.getUserID());
		assertEquals(Collections.singletonMap(locked.get(1), LockGrade.WRITE), buffer.getLocks());
		assertEquals("bob", DurableLockServices.getUserId(REPO, (String) locked.get(0)));
	}

	@Test
	public void deleteLockDeletesTheAreaAndReleasesItsLocks() throws Exception {
		List<Object> locked = AdminServicesExample.lock(REPO, "alice:a", "/delete/a");
		AdminCDOSession admin = AdminServicesExample.login(REPO, ADMIN);
		AdminCDOSession bob = AdminServicesExample.login(REPO, "bob:b");
		try {
			CDOTransaction transaction = admin.getTransaction((String) locked.get(0));
			// A second request for the same durable locking id must return the same transaction.
			assertSame(transaction, admin.getTransaction((String) locked.get(0)));
			// Opened on the area, the admin transaction holds the write lock that the first user
			// took.
			assertTrue(transaction.getObject((CDOID) locked.get(1)).cdoWriteLock().isLocked());
			DurableLockServices.deleteLock(REPO, (String) locked.get(0), transaction);
			// After deleteLock the area is gone even from the unfiltered list.
			assertEquals(null, area("", false, (String) locked.get(0)));
			// Another user can now take the write lock within the 1000 ms timeout, which shows the
			// lock was released.
			bob.getTransaction().getObject((CDOID) locked.get(1)).cdoWriteLock().lock(1000);
		} finally {
			// Sessions are cleaned up in finally so a failed assertion leaves no session open.
			bob.cleanUp();
			admin.cleanUp();
		}
	}

	@Test
	public void getEObjectsLabelsTheObjectsBehindTheIds() throws Exception {
		List<Object> locked = AdminServicesExample.lock(REPO, "alice:a", "/label/a.model");
		AdminCDOSession admin = AdminServicesExample.login(REPO, ADMIN);
		try {
			// The second id has no object in the repository.
			List<CDOIDEObjectBuffer> buffers = LockServices.getEObjects(admin.getTransaction(), Arrays.asList(
					new CDOIDEObjectBuffer((CDOID) locked.get(1)), new CDOIDEObjectBuffer(CDOIDUtil.createLong(1 << 30))));
			// The label comes from the reflective label provider that host registers for the
			// Eresource package.
			assertEquals("CDO Resource a.model", buffers.get(0).getLabelText());
			assertEquals(locked.get(1), ((org.eclipse.emf.cdo.CDOObject) buffers.get(0).geteObject()).cdoID());
			// A missing object still gets a buffer, whose label marks it as not found.
			assertEquals("Object not found", buffers.get(1).getLabelText());
		} finally {
			admin.cleanUp();
		}
	}
}
