/*
 * Tests Component equality, child lookup by type and getDeepCopyWithOnlyIdentifier. Equality
 * compares class and identifier, so set operations match partitions built separately.
 * getComponentsSubtype counts only exact class matches unless asked to include subclasses. The
 * deep copy keeps the identifier and class type plus only the named fields, and copies the
 * children when components is named, so that changing the copy leaves the source untouched.
 */
package com.elnoto.v2.libraries.jsonobjects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elnoto.v2.libraries.jsonobjects.component.storage.Disk;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Partition;
import com.elnoto.v2.libraries.jsonobjects.component.storage.Storage;
import com.elnoto.v2.libraries.jsonobjects.windows.WindowsServiceItem;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the collections and the fast-poll cache rest on: equality by identifier, lookup by
 * subtype, and the minified deep copy.
 */
public class ComponentTest {

	private static Partition partition(String identifier) {
		Partition p = new Partition();
		p.setIdentifier(identifier);
		return p;
	}

	@Test
	public void equalityGoesByClassAndIdentifier() {
		Set<Partition> mounted = new HashSet<>();
		mounted.add(partition("/dev/sda1"));
		mounted.add(partition("/dev/sdb1"));
		Set<Partition> mapped = new HashSet<>();
		mapped.add(partition("/dev/sda1"));
		// A newly built partition with the same identifier removes the mounted one, leaving only
		// /dev/sdb1.
		mounted.removeAll(mapped);
		assertEquals(1, mounted.size());
		assertEquals("/dev/sdb1", mounted.iterator().next().getIdentifier());

		Disk disk = new Disk();
		disk.setIdentifier("/dev/sda1");
		// Same identifier but a different class, so the two are not equal.
		assertNotEquals(partition("/dev/sda1"), disk);
		// Without an identifier a component equals only itself.
		assertNotEquals(new Partition(), new Partition());
	}

	@Test
	public void subtypeLookupWithAndWithoutSubclasses() {
		Component parent = new Component();
		Partition p = partition("p");
		Disk d = new Disk();
		parent.addComponent(p);
		parent.addComponent(d);
		// A null collection is ignored: nothing is added and nothing is thrown.
		parent.addComponents(null);
		// Partition and Disk are not Storage itself, so the exact match finds none; with
		// subclasses included, both count.
		assertEquals(0, parent.getComponentsSubtype(Storage.class).size());
		assertEquals(2, parent.getComponentsSubtype(Storage.class, true).size());
		assertSame(p, parent.getComponentSubtype(Partition.class));
		// Removes every child of that class, leaving only the disk.
		parent.removeComponentsbySubtype(Partition.class);
		assertEquals(1, parent.getComponents().size());
		assertSame(d, parent.getComponents().iterator().next());
	}

	@Test
	public void deepCopyKeepsIdentityAndNamedFieldsOnly() {
		Component dms = new Component();
		dms.setIdentifier("dms1");
		dms.setName("Video server");
		dms.setClassTypeOverride("Vms");
		WindowsServiceItem service = new WindowsServiceItem();
		service.setServiceName("edvrserver");
		service.setServiceState("RUNNING");
		service.setPid("42");
		service.setIsCritical(true);
		dms.addComponent(service);

		// With a field name other than name or components, only the identifier and the overridden
		// class type Vms remain; the name and the children are left out.
		Component bare = Component.getDeepCopyWithOnlyIdentifier(dms, new String[] {"vmsNameFromAgent"});
		assertEquals("dms1", bare.getIdentifier());
		assertEquals("Vms", bare.getClassType());
		assertNull(bare.getName());
		assertTrue(bare.getComponents().isEmpty());

		// The copy keeps its runtime subclass and the three named fields, while pid, which is not
		// named, stays null.
		WindowsServiceItem copy = Component.getDeepCopyWithOnlyIdentifier(service,
				new String[] {"serviceName", "serviceState", "isCritical"});
		assertSame(WindowsServiceItem.class, copy.getClass());
		assertEquals("edvrserver", copy.getServiceName());
		assertEquals("RUNNING", copy.getServiceState());
		assertTrue(copy.isCritical());
		assertNull(copy.getPid());

		// Naming components copies the children whole, pid included, as new objects.
		Component withChildren = Component.getDeepCopyWithOnlyIdentifier(dms, new String[] {"components"});
		WindowsServiceItem childCopy = withChildren.getComponentSubtype(WindowsServiceItem.class);
		assertNotSame(service, childCopy);
		assertEquals("42", childCopy.getPid());
		// Changing the copy's list and its child leaves the source's list and child as they were,
		// so both were copied rather than shared.
		withChildren.removeComponentsbySubtype(WindowsServiceItem.class);
		childCopy.setServiceState("STOPPED");
		assertEquals(1, dms.getComponents().size());
		assertEquals("RUNNING", service.getServiceState());
	}
}
