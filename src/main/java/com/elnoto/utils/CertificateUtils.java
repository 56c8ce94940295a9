/*
 * Builds Bouncy Castle X500Name subjects from lists of type/value pairs. Each ASN1Attribute
 * resolves its type to an object identifier, either by parsing a dotted number or by asking
 * BCStyle for a known short name. toX500Name then adds one RDN per attribute. Attributes compare
 * equal by type without regard to case and by exact value, so they can be used in sets and as map
 * keys.
 */
package com.elnoto.utils;

import java.util.Collection;
import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Helpers for certificate subject names, built from {@link ASN1Attribute}s.
 */
public class CertificateUtils {

	/**
	 * @return the subject name made of the attributes, in their iteration order
	 * @throws IllegalArgumentException if an attribute type is not known
	 */
	public static X500Name toX500Name(Collection<ASN1Attribute> attributes) {
		// BCStyle converts each value into the encoding its attribute type requires.
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (ASN1Attribute attribute : attributes) {
			// Each attribute becomes its own RDN; an unordered collection such as a HashSet gives
			// an unpredictable order, and an empty one gives an empty name.
			builder.addRDN(attribute.getOid(), attribute.getValue());
		}
		return builder.build();
	}

	/**
	 * One attribute of a subject name: a type, given by its short name ("CN", "O", "OU", "L", "ST",
	 * "C", "E", ...) or its dotted object identifier, and a value.
	 */
	public static class ASN1Attribute {
		private String type;
		private String value;

		public ASN1Attribute(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}

		/**
		 * @throws IllegalArgumentException if the type is neither a known name nor an identifier
		 */
		public ASN1ObjectIdentifier getOid() {
			if (type != null && type.matches("\\d+(\\.\\d+)+")) {
				return new ASN1ObjectIdentifier(type);
			}
			return BCStyle.INSTANCE.attrNameToOID(type);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ASN1Attribute)) {
				return false;
			}
			ASN1Attribute other = (ASN1Attribute) obj;
			return Objects.equals(type == null ? null : type.toUpperCase(), other.type == null ? null : other.type.toUpperCase())
					&& Objects.equals(value, other.value);
		}

		@Override
		public int hashCode() {
			// Uses the same upper-cased type as equals, so equal attributes hash alike.
			return Objects.hash(type == null ? null : type.toUpperCase(), value);
		}

		@Override
		public String toString() {
			// Prints the type as given, not its resolved identifier.
			return type + "=" + value;
		}
	}
}
