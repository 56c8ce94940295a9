/*
 * Wraps one file-store root as normalised text, so roots written differently compare equal and can
 * be turned back into a path with or without its separator. The constructor does all the
 * normalising and the optional validation. The accessors only add a separator or build a Path from
 * the stored text.
 */
package com.elnoto.libraries.types;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The root of a file store: a drive letter ("D:"), a network share ("\\server\share") or a
 * mount point ("/mnt/video"). It is stored without its trailing separator, and a lone drive
 * letter gets its colon ("d" becomes "D:"). Drive letters are upper cased, so "d:\" and "D:"
 * are the same root.
 */
public class FileRootPath {

	private final String root;

	/**
	 * @param path the root as text, with or without a trailing separator
	 * @param validate when true, a text that is not a drive letter, a share or an absolute path
	 *                 is refused
	 * @throws InvalidPathException if validate is set and the text is not a root
	 */
	public FileRootPath(String path, boolean validate) {
		// Null is treated as an empty text, which validation refuses and which is otherwise kept
		// as "".
		String trimmed = path == null ? "" : path.trim();
		// Matches one letter with an optional colon and at most one separator, so "d", "d:", "d:\"
		// and "d/" all become "D:".
		if (trimmed.matches("[A-Za-z]:?[\\\\/]?")) {
			trimmed = trimmed.substring(0, 1).toUpperCase() + ":";
		} else {
			// Stops at one character so that a bare "/" stays a root; "\\srv\share\" becomes
			// "\\srv\share".
			while (trimmed.length() > 1 && (trimmed.endsWith("\\") || trimmed.endsWith("/"))) {
				trimmed = trimmed.substring(0, trimmed.length() - 1);
			}
		}
		if (validate && !(trimmed.matches("[A-Z]:") || trimmed.startsWith("\\\\") || trimmed.startsWith("/"))) {
			throw new InvalidPathException(String.valueOf(path), "Not a drive letter, share or absolute path");
		}
		this.root = trimmed;
	}

	/**
	 * @return the root with no trailing separator, such as "D:" or "\\server\share"
	 */
	public String getAsStringWithNoSlash() {
		return root;
	}

	/**
	 * @return the root with its trailing separator, such as "D:\" or "/mnt/video/"
	 */
	public String getAsStringWithSlash() {
		if (root.endsWith("/") || root.endsWith("\\")) {
			return root;
		}
		// Roots starting with "/" get a forward slash and all others a backslash, so "D:" gives
		// "D:\" and "/mnt/video" gives "/mnt/video/".
		return root + (root.startsWith("/") ? "/" : "\\");
	}

	public Path getAsPath() {
		return Paths.get(getAsStringWithSlash());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileRootPath && root.equalsIgnoreCase(((FileRootPath) obj).root);
	}

	@Override
	public int hashCode() {
		// Lower cased to agree with equals, which ignores case, so equal roots have equal hashes.
		return root.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return root;
	}
}
