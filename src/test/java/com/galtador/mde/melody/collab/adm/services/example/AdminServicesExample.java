package com.galtador.mde.melody.collab.adm.services.example;

import com.galtador.mde.melody.collab.adm.common.locks.CDOIDEObjectBuffer;
import com.galtador.mde.melody.collab.adm.common.locks.CDOLockAreaBuffer;
import com.galtador.mde.melody.collab.adm.services.durablelock.DurableLockServices;
import com.galtador.mde.melody.collab.adm.services.durablelock.LockServices;
import com.galtador.mde.melody.collab.adm.services.utils.AdminCDOSession;
import com.galtador.mde.melody.collab.adm.services.utils.CollabAdminServices;
import com.galtador.mde.melody.collab.adm.services.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.cdo.common.id.CDOIDUtil;
import org.eclipse.emf.cdo.eresource.CDOResource;
import org.eclipse.emf.cdo.eresource.EresourcePackage;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.emf.cdo.server.mem.MEMStoreUtil;
import org.eclipse.emf.cdo.server.net4j.CDONet4jServerUtil;
import org.eclipse.emf.cdo.spi.server.InternalRepository;
import org.eclipse.emf.cdo.spi.server.InternalSessionManager;
import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.net4j.Net4jUtil;
import org.eclipse.net4j.jvm.JVMUtil;
import org.eclipse.net4j.util.container.IManagedContainer;
import org.eclipse.net4j.util.lifecycle.LifecycleUtil;
import org.eclipse.net4j.util.security.FileUserManager;
import org.eclipse.net4j.util.security.FileUserManagerFactory;
import org.eclipse.net4j.util.security.IUserManager;
import org.eclipse.net4j.util.security.PasswordCredentialsProvider;

/**
 * Hosts a CDO server (in memory) in this JVM as the server's plug-ins do, then calls the administration services as an
 * admin client would.<br>
 * <br>
 * Arguments: repository name, users (<code>user:password</code>, comma separated; the first one locks, the last one
 * administers), resource paths (comma separated; the first is write-locked, the others read-locked), a directory and a
 * size setting.
 */
public class AdminServicesExample {

	/**
	 * Product group of the user managers
	 */
	public static final String USER_MANAGERS = "org.eclipse.net4j.userManagers"; //$NON-NLS-1$

	/**
	 * Hosts a repository in the server's plug-in container, behind the JVM acceptor <code>default</code>.
	 * 
	 * @param repositoryName
	 *            the repository name
	 * @param usersFile
	 *            the users file of the file user manager
	 * @param users
	 *            the users (<code>user:password</code>); with none, the repository asks for no credentials
	 * @return the repository
	 */
	public static IRepository host(String repositoryName, String usersFile, String... users) {
		// The factories must be prepared and the file user manager factory registered before
		// activation, so that getElement below can create a user manager.
		IManagedContainer container = CollabAdminServices.getPluginContainer();
		Net4jUtil.prepareContainer(container);
		JVMUtil.prepareContainer(container);
		CDONet4jServerUtil.prepareContainer(container);
		container.registerFactory(new FileUserManagerFactory());
		LifecycleUtil.activate(container);

		Map<String, String> props = new HashMap<>();
		// Audits and branches are turned on; each lock area carries a branch whose id the buffers
		// keep.
		props.put(IRepository.Props.SUPPORTING_AUDITS, "true"); //$NON-NLS-1$
		props.put(IRepository.Props.SUPPORTING_BRANCHES, "true"); //$NON-NLS-1$
		IRepository repository = CDOServerUtil.createRepository(repositoryName, MEMStoreUtil.createMEMStore(), props);
		InternalSessionManager sessionManager = (InternalSessionManager) CDOServerUtil.createSessionManager();
		// With no users, no user manager is set and sessions need no credentials; usersFile is
		// then never read and may be null.
		if (users.length > 0) {
			// The file path identifies the manager: looking up the same type and path later yields
			// this same instance.
			IUserManager userManager = (IUserManager) container.getElement(USER_MANAGERS, FileUserManagerFactory.TYPE,
					usersFile);
			for (String user : users) {
				// The limit of 2 keeps any further ':' in the password, so "alice:a:b" gives user
				// "alice" and password "a:b". An entry without ':' throws.
				String[] credentials = user.split(":", 2); //$NON-NLS-1$
				userManager.addUser(credentials[0], credentials[1].toCharArray());
			}
			sessionManager.setUserManager(userManager);
		}
		((InternalRepository) repository).setSessionManager(sessionManager);
		CDOServerUtil.addRepository(container, repository);
		// Looking up the acceptor named "default" creates it; login connects through the connector
		// of the same name.
		JVMUtil.getAcceptor(container, "default"); //$NON-NLS-1$

		((ComposedAdapterFactory.Descriptor.Registry.Impl) ComposedAdapterFactory.Descriptor.Registry.INSTANCE).put(
				Arrays.asList(EresourcePackage.eNS_URI, IItemLabelProvider.class.getName()),
				(ComposedAdapterFactory.Descriptor) ReflectiveItemProviderAdapterFactory::new);
		// Registers reflective label providers for CDO resources, so a resource is labelled like
		// "CDO Resource a.model".
		return repository;
	}

	/**
	 * Opens an admin session with the credentials of a user (<code>user:password</code>)
	 * 
	 * @param repositoryName
	 *            the repository name
	 * @param user
	 *            the user
	 * @return the session
	 */
	public static AdminCDOSession login(String repositoryName, String user) {
		// Same split as in host: the user is up to the first ':' and the rest is the password.
		String[] credentials = user.split(":", 2); //$NON-NLS-1$
		return new AdminCDOSession(JVMUtil.getConnector(CollabAdminServices.getPluginContainer(), "default"), //$NON-NLS-1$
				repositoryName, new PasswordCredentialsProvider(credentials[0], credentials[1].toCharArray()));
	}

	/**
	 * Creates the resources, then locks them durably in a transaction that is closed afterwards
	 * 
	 * @param repositoryName
	 *            the repository name
	 * @param user
	 *            the user who locks (<code>user:password</code>)
	 * @param paths
	 *            the resource paths: the first is write-locked, the others read-locked
	 * @return the durable locking id and the locked ids
	 */
	public static List<Object> lock(String repositoryName, String user, String... paths) throws Exception {
		// Each call opens its own session and closes it in finally; the locks outlive it because
		// they are durable.
		AdminCDOSession session = login(repositoryName, user);
		List<Object> result = new ArrayList<>();
		try {
			CDOTransaction transaction = session.getTransaction();
			List<CDOResource> resources = new ArrayList<>();
			for (String path : paths) {
				resources.add(transaction.createResource(path));
			}
			// Committing first gives the new resources permanent ids, so the ids returned below
			// stay valid in other sessions.
			transaction.commit();
			// Element 0 of the result is the durable locking id.
			result.add(transaction.enableDurableLocking());
			for (int i = 0; i < resources.size(); i++) {
				(i == 0 ? resources.get(i).cdoWriteLock() : resources.get(i).cdoReadLock()).lock();
				result.add(resources.get(i).cdoID());
			}
		} finally {
			// Closing the session leaves the lock area and its locks in place until deleteLock
			// removes them.
			session.cleanUp();
		}
		return result;
	}

	public static void main(String[] args) throws Exception {
		String repositoryName = args[0];
		String[] users = args[1].split(","); //$NON-NLS-1$
		String locker = users[0];
		// With a single user, the same user both locks and administers.
		String admin = users[users.length - 1];
		String userID = locker.split(":")[0]; //$NON-NLS-1$
		// The users file is removed when the JVM exits.
		File usersFile = File.createTempFile("users", ".properties"); //$NON-NLS-1$ //$NON-NLS-2$
		usersFile.deleteOnExit();

		IRepository repository = host(repositoryName, usersFile.getPath(), users);
		// A second repository with no users, opened below without credentials.
		IRepository open = host(repositoryName + "-open", null); //$NON-NLS-1$
		List<Object> locked = lock(repositoryName, locker, args[2].split(",")); //$NON-NLS-1$
		String lockId = (String) locked.get(0);
		System.out.println(userID + " locked " + locked.subList(1, locked.size()) + " in lock area " + lockId);

		AdminCDOSession session = login(repositoryName, admin);
		for (CDOLockAreaBuffer area : DurableLockServices.getLocks(repositoryName)) {
			System.out.println("getLocks: " + area.getDurableLockingID() + " of " + area.getUserID() + " on branch "
					+ area.getBranchID() + ": " + area.getLocks());
		}
		System.out.println("getLocks(" + userID + ", unfiltered): "
				+ DurableLockServices.getLocks(repositoryName, userID, false).size() + " area(s)");
		System.out.println("getLock: " + DurableLockServices.getLock(repositoryName, lockId).getLocks());
		System.out.println("getUserId: " + DurableLockServices.getUserId(repositoryName, lockId));

		List<CDOIDEObjectBuffer> buffers = new ArrayList<>();
		for (Object id : locked.subList(1, locked.size())) {
			buffers.add(new CDOIDEObjectBuffer((CDOID) id));
		}
		// An id with no object, to show the label given to a missing object.
		buffers.add(new CDOIDEObjectBuffer(CDOIDUtil.createLong(Integer.MAX_VALUE)));
		for (CDOIDEObjectBuffer buffer : LockServices.getEObjects(session.getTransaction(), buffers)) {
			System.out.println("getEObjects: " + buffer.getCdoId() + " -> " + buffer.getLabelText());
		}
		session.cleanUp();

		session = login(repositoryName, admin);
		// The transaction is bound to the lock area, as deleteLock needs.
		CDOTransaction transaction = session.getTransaction(lockId);
		System.out.println("getTransaction(" + lockId + "): " + transaction.getDurableLockingID());
		DurableLockServices.deleteLock(repositoryName, lockId, transaction);
		System.out.println("deleteLock: getLocks -> " + DurableLockServices.getLocks(repositoryName).size() + " area(s)");
		session.cleanUp();

		session = new AdminCDOSession(open.getName());
		System.out.println("AdminCDOSession(" + open.getName() + "): " + AdminCDOSession.getView(session.getSession())
				.getRootResource().getURI());
		session.cleanUp();

		for (IRepository each : CollabAdminServices.getAllRepositories()) {
			System.out.println("getAllRepositories: " + each.getName() + " " + each.getUUID());
		}
		System.out.println("getRepository: " + (CollabAdminServices.getRepository(repositoryName) == repository));
		FileUserManager userManager = (FileUserManager) CollabAdminServices.getUserManager(FileUserManagerFactory.TYPE,
				usersFile.getPath());
		System.out.println("getUserManager: " + userManager + " " + userManager.getFileName());
		System.out.println("getRegisteredUserManagers: " + CollabAdminServices.getRegisteredUserManagers().size());

		// args[3] must name an existing directory, and args[4] must also be present; only the
		// directory's direct files are hashed below.
		File folder = FileUtils.folder(args[3]);
		System.out.println("getDirSize(" + folder + "): " + FileUtils.getDirSize(folder));
		System.out.println("folderMaxSize(" + args[4] + "): " + FileUtils.folderMaxSize(args[4]));
		for (File file : folder.listFiles(File::isFile)) {
			System.out.println("getMD5Checksum(" + file + "): " + FileUtils.getMD5Checksum(file));
		}

		// Stops every repository hosted above.
		LifecycleUtil.deactivate(CollabAdminServices.getPluginContainer());
	}
}
