/*
 * Builds file names of the form address-port-[pid-]postfix[.extension], turning every / and : into
 * _.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.management.entity.AddressableEntity;

public class FileUtil {
	/**
	 * Example: address host/host (collapsed to host), port 48004, pid 12, postfix log, extension
	 * txt give host-48004-12-log.txt. A postfix ending in .gz gets no extension, and a pid of 0 or
	 * less is left out.
	 */
	public static String genFileName(AddressableEntity entity, int pid, String postfix, String extension) {
		String fileExtension = (!postfix.endsWith(".gz")) ? "." + extension : "";
		String fileName = genPrefix(entity) + ((pid > 0) ? 
				Integer.toString(pid) + "-": "") + 
				postfix + fileExtension;
		return fileName.replaceAll("[/:]", "_");
	}
	
	public static String genPrefix(AddressableEntity entity) {
		String addressString = entity.getAddressString();
		if (addressString.contains("/")) {
			String[] parts = addressString.split("/");
			if (parts[0].equals(parts[1])) {
				addressString = parts[0];
			}
		}
		String prefix = String.format("%s-%s-",
				addressString, 
				entity.getPort());
		return prefix.replaceAll("[/:]", "_");
	}

}
