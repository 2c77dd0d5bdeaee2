package br.com.ixdeno.cterec.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips folders recursively. Each root keeps its own name as the top folder of its entries. The zip
 * is a new file in the folder of the first root.
 */
public class ZipCreator {

	private File[] roots;

	public ZipCreator(File[] roots) {
		this.roots = roots;
	}

	public File process() throws Exception {
		File zip = File.createTempFile("xmls", ".zip", roots[0].getAbsoluteFile().getParentFile());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (File root : roots) {
			add(out, root, root.getName());
		}
		out.close();
		return zip;
	}

	private void add(ZipOutputStream out, File file, String name) throws Exception {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					add(out, child, name + "/" + child.getName());
				}
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		FileInputStream in = new FileInputStream(file);
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.closeEntry();
	}
}
