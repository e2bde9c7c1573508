package com.galtador.mde.melody.collab.adm.common.locks;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.lock.IDurableLockingManager;

/**
 * A snapshot of a durable lock area of a repository: its repository, its durable locking id, its user, its branch and
 * its locks.<br>
 * The locks are the buffer's own copy, so that they can be filtered without touching the lock area.
 */
public class CDOLockAreaBuffer {

	/**
	 * The name of the repository that holds the lock area
	 */
	private String repositoryName;

	/**
	 * The durable locking id of the lock area
	 */
	private String durableLockingID;

	/**
	 * The id of the user who owns the lock area
	 */
	private String userID;

	/**
	 * The id of the branch of the lock area
	 */
	private int branchID;

	/**
	 * The locks of the lock area
	 */
	private Map<CDOID, IDurableLockingManager.LockGrade> locks;

	/**
	 * Takes a snapshot of a lock area
	 * 
	 * @param area
	 *            the lock area
	 * @param repositoryName
	 *            the name of the repository that holds the lock area
	 * @return the snapshot
	 */
	public static CDOLockAreaBuffer dump(IDurableLockingManager.LockArea area, String repositoryName) {
		CDOLockAreaBuffer buffer = new CDOLockAreaBuffer();
		buffer.repositoryName = repositoryName;
		// The area and its branch must be non-null, or this throws before the snapshot is
		// returned.
		buffer.durableLockingID = area.getDurableLockingID();
		buffer.userID = area.getUserID();
		// Only the branch id is kept, not the branch itself.
		buffer.branchID = area.getBranch().getID();
		// A shallow copy: later changes to the area's locks do not show here, and removing entries
		// here leaves the area untouched.
		buffer.locks = new HashMap<>(area.getLocks());
		return buffer;
	}

	/**
	 * @return the name of the repository that holds the lock area
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * @return the durable locking id of the lock area
	 */
	public String getDurableLockingID() {
		return durableLockingID;
	}

	/**
	 * @return the id of the user who owns the lock area
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * @return the id of the branch of the lock area
	 */
	public int getBranchID() {
		return branchID;
	}

	/**
	 * @return the locks of the lock area, by locked object id
	 */
	public Map<CDOID, IDurableLockingManager.LockGrade> getLocks() {
		// Returns the buffer's own mutable map, not a copy, so filtering it changes what later
		// callers of this buffer see.
		return locks;
	}
}
