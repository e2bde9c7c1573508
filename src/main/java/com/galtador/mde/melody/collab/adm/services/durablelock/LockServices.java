/*
 * Helpers that work on a client CDOTransaction. One releases all object locks the transaction
 * holds. The other, deprecated, resolves each buffer's CDOID in the transaction and fills in a
 * label text, image and object taken from an EMF.Edit label provider in the global registry.
 */
package com.galtador.mde.melody.collab.adm.services.durablelock;

import com.galtador.mde.melody.collab.adm.common.locks.CDOIDEObjectBuffer;

import java.util.List;

import org.eclipse.emf.cdo.transaction.CDOTransaction;
import org.eclipse.emf.cdo.util.ObjectNotFoundException;
import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.internal.cdo.object.CDOObjectWrapper;

public class LockServices {

	/** default AdapterFactory based on the Registry */
	private static final AdapterFactory defaultAdapterFactory = new ComposedAdapterFactory(
			ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

	public static void deleteLocks(CDOTransaction transaction) throws IllegalStateException {
		try {
			// release the locks held by the transaction
			transaction.unlockObjects();
		} catch (IllegalStateException exception) {
			// IllegalStateException is logged and rethrown so the caller stops. Any other
			// exception is only printed and swallowed.
			System.out.println(exception.getMessage());
			throw exception;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public static List<CDOIDEObjectBuffer> getEObjects(CDOTransaction transaction,
			List<CDOIDEObjectBuffer> cdoIdsBuffers) {
		try {

			for (CDOIDEObjectBuffer cdoIDBuffer : cdoIdsBuffers) {
				Object object = null;
				IItemLabelProvider labelProvider;
				try {
					// get the object from the CDOID
					object = transaction.getObject(cdoIDBuffer.getCdoId());
					// The object is unwrapped so that the adapter factory and the EObject cast see
					// the real instance.
					if (object instanceof CDOObjectWrapper) {
						// unwrapped
						object = ((CDOObjectWrapper) object).cdoInternalInstance();
					}

					// get the label provider
					labelProvider = (IItemLabelProvider) defaultAdapterFactory
							.adapt((Notifier) object, IItemLabelProvider.class);

					// Without a label provider the buffer is left unchanged, including its
					// EObject.
					if (labelProvider != null) {
						// compute its label
						cdoIDBuffer.setLabelText(labelProvider.getText(object));
						cdoIDBuffer.setLabelImage(labelProvider.getImage(object));
						cdoIDBuffer.seteObject((EObject) object);
					}
				} catch (ObjectNotFoundException onfe) {
					// Failures for one buffer are written as its label text and the loop goes on.
					// A failed Notifier or EObject cast ends up in the general catch with its
					// message.
					cdoIDBuffer.setLabelText("Object not found");
				}catch (Exception e) {
					cdoIDBuffer.setLabelText(e.getMessage());
				}
			}

			return cdoIdsBuffers;
		} catch (Exception e) {
			e.printStackTrace();
			// The outer catch turns any escaping failure into a null result.
			return null;
		}
	}

}
