/*
 * Runs admin operations on the durable lock areas of a CDO repository looked up by name: deleting
 * an area, reading one or all of them as CDOLockAreaBuffer snapshots, and finding an area's user.
 * Before touching lock areas, each method that uses the locking manager binds a store accessor to
 * the current thread through StoreThreadLocal and releases it afterwards in a finally block. A
 * repository name that matches nothing skips all store work: deleteLock does nothing, getLock
 * returns null, getLocks returns an empty set and getUserId returns "".
 */
package com.galtador.mde.melody.collab.adm.services.durablelock;

import com.galtador.mde.melody.collab.adm.common.locks.CDOLockAreaBuffer;
import com.galtador.mde.melody.collab.adm.services.utils.CollabAdminServices;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.lock.IDurableLockingManager;
import org.eclipse.emf.cdo.server.ILockingManager;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.IStoreAccessor;
import org.eclipse.emf.cdo.server.IView;
import org.eclipse.emf.cdo.server.StoreThreadLocal;
import org.eclipse.emf.cdo.spi.server.InternalLockManager;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.net4j.util.concurrent.RWOLockManager;

public class DurableLockServices {

	public static void deleteLock(String repoName, String lockId,
			CDOTransaction transaction) {
		IRepository repository = CollabAdminServices.getRepository(repoName);
		if (repository != null) {
			IDurableLockingManager lockingManager = repository
					.getLockingManager();
			try {
				IStoreAccessor storeAccessor = repository.getStore().getWriter(
						null);
				// The accessor must be bound before the locking manager is used, and finally
				// unbinds it even if a deletion throws. The transaction's locks are released
				// before the area is deleted; an IllegalStateException rethrown by
				// LockServices.deleteLocks stops the area deletion.
				StoreThreadLocal.setAccessor(storeAccessor);

				// delete the locks held by the given transaction
				LockServices.deleteLocks(transaction);
				// delete the lock on the Repository
				lockingManager.deleteLockArea(lockId);
			} finally {
				StoreThreadLocal.release();
			}
		}
	}

	public static CDOLockAreaBuffer getLock(String repositoryName,
			String lockId) {
		CDOLockAreaBuffer result = null;
		IRepository repository = CollabAdminServices
				.getRepository(repositoryName);
		if (repository != null) {
			IDurableLockingManager lockingManager = repository
					.getLockingManager();
			try {
				IStoreAccessor storeAccessor = repository.getStore().getWriter(
						null);
				StoreThreadLocal.setAccessor(storeAccessor);
				IDurableLockingManager.LockArea area = lockingManager
						.getLockArea(lockId);

				result = CDOLockAreaBuffer.dump(area, repositoryName);

			} finally {
				StoreThreadLocal.release();
			}
		}

		return result;
	}

	public static Collection<CDOLockAreaBuffer> getLocks(String repositoryName) {
		// Passes an empty user ID with filtering on, so entries whose objects no longer have a
		// lock key or lock state are pruned from the result.
		return getLocks(repositoryName, "", true);
	}

	public static Collection<CDOLockAreaBuffer> getLocks(
			final String repositoryName, String userID,
			boolean filterLocksOnDeletedObjects) {
		final Collection<CDOLockAreaBuffer> results = new HashSet<>();
		InternalRepository repository = (InternalRepository) CollabAdminServices
				.getRepository(repositoryName);

		if (repository != null) {
			InternalLockManager lockingManager = repository
					.getLockingManager();
			try {
				IStoreAccessor storeAccessor = repository.getStore().getWriter(
						null);
				StoreThreadLocal.setAccessor(storeAccessor);
				IDurableLockingManager.LockArea.Handler handler = new IDurableLockingManager.LockArea.Handler() {

					@Override
					public boolean handleLockArea(IDurableLockingManager.LockArea area) {
						if (area != null) {
							results.add(CDOLockAreaBuffer.dump(area,
									repositoryName));
						}
						// Returning true lets getLockAreas go on to the next area.
						return true;
					}

				};
				lockingManager.getLockAreas(userID, handler);
			} finally {
				StoreThreadLocal.release();
			}
		}

		// filter out locks on deleted objects
		if (filterLocksOnDeletedObjects && repository != null) {
			InternalLockManager lockingManager = repository
					.getLockingManager();
			for (CDOLockAreaBuffer buffer : results) {
				for (Iterator<Map.Entry<CDOID, IDurableLockingManager.LockGrade>> iter = buffer
						.getLocks().entrySet().iterator(); iter.hasNext();) {
					Map.Entry<CDOID, IDurableLockingManager.LockGrade> entry = iter.next();
					Object lockKey = lockingManager.getLockKey(entry.getKey(),
							repository.getBranchManager().getBranch(
									buffer.getBranchID()));

					if(lockKey == null){
						iter.remove();
						// A null key skips getLockState entirely.
						continue;
					}
					RWOLockManager.LockState<Object, IView> ls = lockingManager.getLockState(lockKey);
					if (ls == null){
						iter.remove();
					}

				}
			}
		}

		return results;
	}

	public static String getUserId(String repositoryName,
			String durableLockingId) {
		IRepository repository = CollabAdminServices.getRepository(repositoryName);

		if (repository == null) {
			// The same "" is returned when the repository, the locking manager or the lock area is
			// missing, so callers cannot tell these cases apart.
			return "";
		} else {
			ILockingManager lockingManager = repository.getLockingManager();

			if (lockingManager == null) {
				return "";
			} else {
				// A reader is enough here because nothing is deleted. It is bound before the try
				// block, and finally releases it.
				IStoreAccessor storeAccessor = repository.getStore().getReader(null);
				StoreThreadLocal.setAccessor(storeAccessor);
				try {
					IDurableLockingManager.LockArea lockArea = lockingManager.getLockArea(durableLockingId);
					if (lockArea == null) {
						return "";
					} else {
						return lockArea.getUserID();
					}
				} finally {
					StoreThreadLocal.release();
				}
			}
		}
	}
}
