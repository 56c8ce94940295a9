/*
 * Gives every storage node its kind, status and size, and forms a tree by keeping sub-storage in
 * the inherited child-component store. getChildren filters that store to Storage objects, and
 * replaceComponents lets subclasses swap out one class of child.
 */
package com.elnoto.v2.libraries.jsonobjects.component.storage;

import com.elnoto.v2.libraries.jsonobjects.Component;

import java.util.Collection;

/**
 * Base of the storage tree (volumes, disk groups, disks, partitions), with the size in bytes, the
 * kind and the status. The storage parts it holds are its children.
 */
public class Storage extends Component {

	private String type;
	private String status;
	private Long size;

	public void setType(String type) {
		this.type = type;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	/**
	 * The storage components held by this one, never null.
	 */
	public Collection<Storage> getChildren() {
		return getComponentsSubtype(Storage.class, true);
	}

	/**
	 * Replaces the child components of the given class with the given ones; null only removes.
	 */
	protected void replaceComponents(Class<? extends Storage> type, Collection<? extends Storage> replacement) {
		// Removal runs before adding, so items of the removed class in the replacement are not
		// themselves removed.
		removeComponentsbySubtype(type);
		addComponents(replacement);
	}
}
