package com.galtador.mde.melody.collab.adm.common.locks;

import org.eclipse.emf.cdo.common.id.CDOID;
import org.eclipse.emf.ecore.EObject;

/**
 * The object behind a CDO id, with its label text and image, as computed by the lock services.
 */
public class CDOIDEObjectBuffer {

	/**
	 * The CDO id of the object
	 */
	private CDOID cdoId;

	/**
	 * The label text of the object
	 */
	private String labelText;

	/**
	 * The label image of the object
	 */
	private Object labelImage;

	/**
	 * The object
	 */
	private EObject eObject;

	/**
	 * Build a buffer for the object behind a CDO id
	 * 
	 * @param cdoId
	 *            the CDO id of the object
	 */
	public CDOIDEObjectBuffer(CDOID cdoId) {
		// Only the id is fixed at construction; label text, image and object stay null until a
		// caller sets them, in any order.
		this.cdoId = cdoId;
	}

	/**
	 * @return the CDO id of the object
	 */
	public CDOID getCdoId() {
		return cdoId;
	}

	/**
	 * @return the label text of the object
	 */
	public String getLabelText() {
		return labelText;
	}

	/**
	 * @param labelText
	 *            the label text of the object
	 */
	public void setLabelText(String labelText) {
		this.labelText = labelText;
	}

	/**
	 * @return the label image of the object
	 */
	public Object getLabelImage() {
		// Any image type is accepted, so callers must cast to the image class they expect.
		return labelImage;
	}

	/**
	 * @param labelImage
	 *            the label image of the object
	 */
	public void setLabelImage(Object labelImage) {
		this.labelImage = labelImage;
	}

	/**
	 * @return the object
	 */
	public EObject geteObject() {
		// Null until set; a buffer whose id has no object may keep a null object while still
		// carrying a label text.
		return eObject;
	}

	/**
	 * @param eObject
	 *            the object
	 */
	public void seteObject(EObject eObject) {
		this.eObject = eObject;
	}
}
