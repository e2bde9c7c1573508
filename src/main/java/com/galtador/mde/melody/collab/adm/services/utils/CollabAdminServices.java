package com.galtador.mde.melody.collab.adm.services.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.cdo.server.CDOServerUtil;
import org.eclipse.emf.cdo.server.IRepository;
import org.eclipse.net4j.util.container.IPluginContainer;
import org.eclipse.net4j.util.security.IUserManager;

/**
 * Administration utility to perform administration operations with CDO repositories.<br>
 *
 */
public class CollabAdminServices {

  /**
   * Retrieves the repository with the given name if one exists.
   * 
   * @param repositoryName
   *          the name of the repository. Repository names are case sensitive.
   * @return the repository, or <code>null</code> if none exists.
   */
  public static IRepository getRepository(String repositoryName) {
    // Returns null when no repository has exactly this name in the plugin container.
    return CDOServerUtil.getRepository(getPluginContainer(), repositoryName);
  }

  /**
   * Retrives all existing repositories
   * 
   * @return the existing repositories
   */
  public static Collection<IRepository> getAllRepositories() {
    Collection<IRepository> result = new HashSet<>();

    // Repositories are the container elements registered under this product group. A null result
    // yields an empty collection.
    Object[] objects = getPluginContainer().getElements("org.eclipse.emf.cdo.server.repositories"); //$NON-NLS-1$
    if (objects != null) {
      for (int i = 0; i < objects.length; i++) {
        result.add((IRepository) objects[i]);
      }
    }

    return result;
  }

  /**
   * This method retrieves an {@link IUserManager} based on its type and description.
   * 
   * @param type
   *          the type of the user manager factory
   * @param description
   *          null is equal to empty string for this value
   * @return the corresponding user manager
   */
  public static IUserManager getUserManager(String type, String description) {
    Assert.isNotNull(type);
    final String PRODUCT_GROUP = "org.eclipse.net4j.userManagers"; //$NON-NLS-1$
    // A null description becomes an empty string because getElement asserts that the description
    // is not null.
    String desc = (description == null) ? "" : description; //$NON-NLS-1$

    IUserManager result = null;

    // The result stays null when no element matches the type and description.
    Object object = getElement(PRODUCT_GROUP, type, desc);
    if (object != null) {
      result = (IUserManager) object;
    }

    return result;
  }

  /**
   * This command retrieves all the registered {@link IUserManager}
   * 
   * @return the {@link IUserManager}
   */
  public static Collection<IUserManager> getRegisteredUserManagers() {
    Collection<IUserManager> result = new HashSet<IUserManager>();

    Collection<Object> managers = getRegisteredElementForProductGroup("org.eclipse.net4j.userManagers"); //$NON-NLS-1$

    for (Object object : managers) {
      result.add((IUserManager) object);
    }
    return result;
  }

  /**
   * This method retrieves an object from a {@link IPluginContainer} based on a product group, a type and an description
   * 
   * @param productGroupID
   * @param type
   * @param description
   *          must not be null
   * @return the Object or null if it's not found
   */
  public static Object getElement(String productGroupID, String type, String description) {
    Assert.isNotNull(productGroupID);
    Assert.isNotNull(type);
    Assert.isNotNull(description);

    // the matching element, if any
    Object result = null;

    // get the existing elements
    Collection<Object> elements = getRegisteredElementForProductGroup(productGroupID);

    // search for an element registered with the same product group, type and description
    Iterator<Object> it = elements.iterator();
    String[] triplet = null;
    Object current = null;
    while (it.hasNext()) {
      current = it.next();
      // An element key holds the product group, type and description in that order. The first
      // element whose three key parts all match is returned.
      triplet = getPluginContainer().getElementKey(current);
      if (triplet[0].equals(productGroupID) && //
          triplet[1].equals(type) && //
          triplet[2].equals(description)) {
        result = current;
        break;
      }
    }

    return result;
  }

  /**
   * This command retrieves all the registered elements that bind to a product group
   * 
   * @param productGroupID
   * @return result
   */
  public static Collection<Object> getRegisteredElementForProductGroup(String productGroupID) {
    // Copying into a HashSet drops duplicates and loses the container's order.
    Collection<Object> result = new HashSet<Object>();

    for (Object object : getPluginContainer().getElements(productGroupID)) {
      result.add(object);
    }

    return result;
  }

  /**
   * Returns the {@link IPluginContainer} of an OSGI server
   * 
   * @return the {@link IPluginContainer}
   */
  public static IPluginContainer getPluginContainer() {
    // All services share this single container, so they all see the same registered repositories
    // and user managers.
    return IPluginContainer.INSTANCE;
  }
}
