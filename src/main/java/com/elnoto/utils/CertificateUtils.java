package com.elnoto.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Helpers for certificate subject names, built from {@link ASN1Attribute}s.
 */
public class CertificateUtils {

	/**
	 * @return the subject name made of the attributes, in their iteration order
	 * @throws IllegalArgumentException if an attribute type is not known
	 */
	public static X500Name toX500Name(Collection<ASN1Attribute> attributes) {
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (ASN1Attribute attribute : attributes) {
			builder.addRDN(attribute.getOid(), attribute.getValue());
		}
		return builder.build();
	}

	/**
	 * Reads a subject name such as "CN=agent,O=Elnoto".
	 *
	 * @return its attributes in order
	 * @throws IllegalArgumentException if the text is not a subject name
	 */
	public static Set<ASN1Attribute> parseSubjectName(String subjectName) {
		Set<ASN1Attribute> attributes = new LinkedHashSet<>();
		for (RDN rdn : new X500Name(BCStyle.INSTANCE, subjectName).getRDNs()) {
			for (AttributeTypeAndValue typeAndValue : rdn.getTypesAndValues()) {
				String name = BCStyle.INSTANCE.oidToDisplayName(typeAndValue.getType());
				attributes.add(new ASN1Attribute(name != null ? name : typeAndValue.getType().getId(),
						IETFUtils.valueToString(typeAndValue.getValue())));
			}
		}
		return attributes;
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
			return Objects.hash(type == null ? null : type.toUpperCase(), value);
		}

		@Override
		public String toString() {
			return type + "=" + value;
		}
	}
}
