package com.lanvebex.catjdialogwps.catjportletres;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Command-line extractor. Arguments come in pairs: zip file, then destination directory.
 */
public class CATUnZip
{
	// main() ======================================================================================
	
	/**
	 * ZIP-file extractor: unzips a zip file to a specific directory
	 * - supports directories
	 */
	public static void main(String a[]) throws IOException{

		int exitCode = 0;
		      
		// i moves one pair at a time, so an odd last argument is ignored. The first failing pair
		// ends the process with its code, and later pairs are not run.
		for(int i=1;i<a.length;i = i + 2)
		{	 
			exitCode = extractFile(a[i - 1], a[i]);
			if (exitCode != 0)
			{
			      System.exit(exitCode);
			}
		}
	}
	
	private static int extractFile(String szZipFile, String szDestDir)
	{
		try
		{
			// open this zip file ...
			File zipFileSource = new File(szZipFile);
			// Verification if source zip file exists
			if (!zipFileSource.exists())
			{
				System.out.println("Zip file ["+szZipFile+"] not found.");
				// Exit codes: 20 zip missing, 21 destination parent missing, 22 I/O error, 0
				// success.
				return 20;
			}

			// check for the destination dir parent
			// we want to remove all the contents below:
			File dirDestination = new File(szDestDir);
			
			File dirDestParent = new File(dirDestination.getAbsoluteFile().getParent());

			// parent directory must exist ...
			if (!dirDestParent.exists())
			{
				System.out.println("Directory ["+dirDestParent.getPath()+"] doesn't exist.");
				return 21;
			}
			
			// If target already exist, remove first (with all its contents)!
			if (dirDestination.exists())
				Files.walk(dirDestination.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());

			// Create new target directory
			dirDestination.mkdirs();

			ZipFile zip = new ZipFile(zipFileSource);
		
			Enumeration e = zip.entries();
			
			int cpt = 0;
			while (e.hasMoreElements())
			{
				cpt++;
				
				ZipEntry ze = (ZipEntry) e.nextElement();
				
				String fileName = ze.getName();
				
				// this is highly platform/OS and ZIP unzipper dependent !!!
				if (File.separatorChar == '\\')
				{
					// Zip entry names use '/', so they are changed to the local separator before
					// File builds the path.
					fileName =  fileName.replace('/', '\\');
				}
		
				File destFile = new File(dirDestination, fileName);
				// an entry must stay inside the destination directory
				if (!destFile.getCanonicalFile().toPath().startsWith(dirDestination.getCanonicalFile().toPath()))
					throw new IOException("Entry ["+ze.getName()+"] is outside of ["+szDestDir+"]");

				// Directory entries are created as such. File entries create their parent
				// directories first, since an archive need not list directory entries.
				if (ze.isDirectory())
				{
					if(!destFile.exists())
						destFile.mkdirs();
				}
				else
				{
					// check parent directory
					File destinationParent = new File(destFile.getParent());
					
					// create the parent directory structure if needed
					if (!destinationParent.exists())
					{
						destinationParent.mkdirs();
					}
					
					InputStream in = zip.getInputStream(ze);

			 		// Use a FileOutputStream to save an InputStream to a file:
					FileOutputStream out = new FileOutputStream(destFile);
					
					// Copy in chunks of 512 bytes
					byte[] buf = new byte[512];
					int nRead = 0;
					boolean eof = false;
					while (!eof)
					{
						// Read a buffer:
						nRead = in.read(buf, 0, buf.length);
					
						// No more data?
						if (nRead <= 0)
						{
							eof = true;
						}
						else
						{
							// Write the buffer to a file:
							out.write(buf, 0, nRead);
						}
					}

					// Flush the buffer and close the stream:
					out.flush();
					out.close();
					// Don't forget to call the 'close()' method on the InputStream
					in.close();
				}				
			}			
			zip.close();
		}
		catch (IOException ioe)
		{
			// An I/O error while opening or extracting, or an entry outside the destination, ends
			// this pair with code 22. Files already written are left in place.
			System.out.println("Error while trying to unzip "+szZipFile);
			ioe.printStackTrace();
			return 22;
		}

		return 0;
	}
}
