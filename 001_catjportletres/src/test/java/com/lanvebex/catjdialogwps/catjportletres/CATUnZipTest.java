/*
 * Tests the CATUnZip command-line tool in two ways: by calling its main method directly, and by
 * starting it in a separate JVM so that its exit codes can be checked. Both use a small archive
 * from makeZip that holds a folder entry and a nested file. Everything lives in a JUnit temporary
 * folder, which is also the working directory of the child process.
 */
package com.lanvebex.catjdialogwps.catjportletres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CATUnZipTest
{
	@Rule
	public TemporaryFolder	temp	= new TemporaryFolder();

	private File makeZip() throws Exception
	{
		File zip = temp.newFile("a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The folder entry comes before the file entry, and no entry is closed explicitly, because
		// putNextEntry closes the previous entry and close finishes the archive.
		out.putNextEntry(new ZipEntry("docs/"));
		out.putNextEntry(new ZipEntry("docs/sub/readme.txt"));
		out.write("hello".getBytes("UTF-8"));
		out.close();
		return zip;
	}

	private int run(String... args) throws Exception
	{
		// Starts the tool in a fresh JVM with this JVM's class path and appends the arguments
		// after the class name.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), CATUnZip.class.getName());
		builder.command().addAll(java.util.Arrays.asList(args));
		// The working folder is the temporary root, so relative names such as a.zip and out
		// resolve there; waitFor returns the child's exit code, and its output is merged and never
		// read.
		return builder.directory(temp.getRoot()).redirectErrorStream(true).start().waitFor();
	}

	@Test
	public void extractsFoldersAndNestedFiles() throws Exception
	{
		// Only dest is created beforehand, so the extraction is expected to create out itself.
		File dest = new File(temp.getRoot(), "dest/out");
		new File(temp.getRoot(), "dest").mkdir();
		CATUnZip.main(new String[] { makeZip().getPath(), dest.getPath() });
		assertTrue(new File(dest, "docs").isDirectory());
		assertEquals("hello", new String(Files.readAllBytes(new File(dest, "docs/sub/readme.txt").toPath()), "UTF-8"));
	}

	@Test
	public void exitCodes() throws Exception
	{
		makeZip();
		assertEquals(20, run("missing.zip", "out"));
		// The parent folder none is never created, and the tool is expected to report that with 21
		// rather than create it.
		assertEquals(21, run("a.zip", new File(temp.getRoot(), "none/out").getPath()));
		// a bare folder name has no parent in its path: it is extracted in the working folder
		assertEquals(0, run("a.zip", "out"));
		assertTrue(new File(temp.getRoot(), "out/docs/sub/readme.txt").isFile());
		// an entry that would land outside the destination stops the archive with 22
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(temp.getRoot(), "b.zip")));
		out.putNextEntry(new ZipEntry("../b.txt"));
		out.close();
		assertEquals(22, run("b.zip", "out"));
		// Checks that nothing was written next to the archive in the working folder.
		assertFalse(new File(temp.getRoot(), "b.txt").exists());
	}
}
