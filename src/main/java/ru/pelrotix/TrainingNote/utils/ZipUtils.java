/*
 * Packs files and directory trees into a zip archive and unpacks archives into a folder, returning
 * a boolean for success after printing any caught exception. compress(List) opens one
 * ZipOutputStream via getZipOut, feeds each path to the recursive compress, and closes the stream
 * at the end. The three extraction methods read entries in order from a ZipInputStream. Before
 * writing anything, they use isInsideDir to reject any entry whose resolved path falls outside the
 * target folder, which ends extraction with false.
 */
package ru.pelrotix.TrainingNote.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
	
	private static final int BUFFER = 10000;
	
	/**
	 * Returns null when the archive file cannot be created, so callers must check for null before
	 * use.
	 */
	public static ZipOutputStream getZipOut(String compressFile) {
		
		ZipOutputStream result = null;
		try {
			FileOutputStream dest = new FileOutputStream(compressFile);
			result =  new ZipOutputStream(new BufferedOutputStream(dest));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		
		return result;
	}
	
	
	/**
	 * Each listed path becomes a top-level entry named by its last component, so [/a/x.txt,
	 * /a/dir] gives x.txt, dir/ and the entries under dir/. The loop stops at the first failing
	 * path, but the stream is still closed so the archive is finished, and a close failure also
	 * returns false.
	 */
	public static boolean compress (List<String> files, String compressFile) {
		boolean result = true;
		ZipOutputStream out = getZipOut(compressFile); 
		if (out != null) result = true; else result = false;
		
		if (result) {
			Iterator<String> iterator = files.iterator();
			while (iterator.hasNext() && result) result = compress(iterator.next(), "", out);
		}		
		
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
		}		
		
		return result;
	}
	
	/**
	 * innerFolder is either empty or a path ending in "/", and it prefixes the entry names. A
	 * directory entry is written before its children. A path that is neither a file nor a
	 * directory adds nothing and returns true.
	 */
	public static boolean compress (String fileOrDir, String innerFolder, ZipOutputStream out) {
		boolean result = true;
		File fFrom = new File(fileOrDir);
		
		if (fFrom.isDirectory()) {
			// Directory entry, then its contents recursively
			String folderName;
			// Nesting builds the prefix: a top-level directory photos gives photos/, and its
			// subdirectory 2x gives photos/2x/, which is passed down to that subdirectory's
			// children.
			if ("".equals(innerFolder)) folderName = fFrom.getName() + "/"; else folderName = innerFolder + fFrom.getName() + "/";
			
			try {
				out.putNextEntry(new ZipEntry(folderName));
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			String[] filesList = fFrom.list();
			for (int i = 0; i < filesList.length; i++) {
				// The first failing child aborts the whole directory and passes false upward.
				if (!compress(fFrom.getAbsolutePath() + "/" + filesList[i], folderName, out)) return false;
			}
			return result;
		}
		
		if (fFrom.isFile()) {
			BufferedInputStream origin = null;
			try {
				byte[] data = new byte[BUFFER];
				FileInputStream fi = new FileInputStream(fileOrDir);
				origin = new BufferedInputStream(fi, BUFFER);
				// The entry is closed implicitly by the next putNextEntry or by closing the
				// stream, so no closeEntry call is needed here.
				ZipEntry entry = new ZipEntry(innerFolder + fFrom.getName());
				out.putNextEntry(entry);
				
				int count;
				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
			
			if (origin != null) {
				try {
					origin.close();
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Entry paths are built by string concatenation under the target folder. A rejected or failing
	 * entry stops extraction with false, and files already written stay on disk.
	 */
	public static boolean decompress(String compressedFilePath, String decompressFolderPath) {

		Log.d("Zip", " ");		
		Log.d("Zip", " ");
		Log.d("Zip", " ");		
		Log.d("Zip", "Starting to decompress");	
		
		boolean result = true;
		
		FileUtils.createDir(decompressFolderPath);
		File decompressFolder = new File(decompressFolderPath);
		
		ZipInputStream input;
		BufferedOutputStream bufferedOutput = null;
		try {
			FileInputStream dest = new FileInputStream(compressedFilePath);
			input = new ZipInputStream(new BufferedInputStream(dest));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			
			ZipEntry zipEntry;
			while ((zipEntry = input.getNextEntry()) != null) {
				
				String fullName = decompressFolder.getAbsolutePath() + "/" + zipEntry.getName();
				Log.d("Zip", "Decompressing: " + zipEntry.getName() + " to " + decompressFolder.getAbsolutePath());
				File file = new File(fullName);
				if (!isInsideDir(decompressFolder, file))
					throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
				
				if (!zipEntry.isDirectory()) {
					// The parent folder is created first because an archive may list a file before
					// its directory entry, or without one.
					FileUtils.createDir(file.getParent());
					FileOutputStream fileOutput = new FileOutputStream(fullName);
					bufferedOutput = new BufferedOutputStream(fileOutput);
					
					byte[] data = new byte[BUFFER];
					int count;
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry.
					while ((count = input.read(data, 0, BUFFER)) != -1) {
						bufferedOutput.write(data, 0, count);
					}
					
					bufferedOutput.flush();
					bufferedOutput.close();
				} else {
					FileUtils.createDir(fullName);
				}
				
				Log.d("Zip", "Completed: " + zipEntry.getName());
				if (!file.exists()) Log.d("Zip", "Ops!!! File not exists!!!");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (bufferedOutput != null) {
			try {
				bufferedOutput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Missing directories are created with mkdirs, and failing to create one aborts extraction. A
	 * write failure inside one entry sets false, but the loop moves on to the next entry.
	 */
	public static boolean decompress(File zipFile, File targetDirectory) {

		Log.d("Zip", " ");		
		Log.d("Zip", " ");
		Log.d("Zip", " ");		
		Log.d("Zip", "Starting to decompress");	
		
		boolean result = true;
		
		ZipInputStream zis;
		try {
			zis = new ZipInputStream( new BufferedInputStream(new FileInputStream(zipFile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[BUFFER];
			
			while ((ze = zis.getNextEntry()) != null) {
				
				Log.d("Zip", "Decompressing: " + ze.getName() + " to " + targetDirectory.getAbsolutePath());
				File file = new File(targetDirectory, ze.getName());
				if (!isInsideDir(targetDirectory, file))
					throw new IOException("Entry is outside of the target directory: " + ze.getName());
				// A directory entry ensures its own folder, while a file entry ensures its parent
				// folder.
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				
				if (!ze.isDirectory()) {
										
					FileOutputStream fout = new FileOutputStream(file);
					try {
						
						long totalBytes = 0;
						// totalBytes only feeds the log line below.
						while ((count = zis.read(buffer)) != -1) {
							totalBytes = totalBytes + count;
							fout.write(buffer, 0, count);
						}
						
						zis.closeEntry();
						Log.d("Zip", "Total bytes: " + totalBytes);
						Log.d("Zip", "Completed: " + ze.getName());
						if (!file.exists()) Log.d("Zip", "Ops!!! File not exists!!!"); 
						
					} catch (Exception e) {
						e.printStackTrace();
						result = false;
					} finally {
						// The output file is closed even when copying fails, before the next entry
						// is read.
						fout.close();
					}					
					
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			
			try {
				zis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		return result;
	}	
	
	
	
	/**
	 * An IOException, including a rejected entry, returns false. Other exceptions propagate to the
	 * caller, and the finally block closes the stream in every case.
	 */
	public static boolean unZipIt(String zipFile, String outputFolder){

 byte[] buffer = new byte[BUFFER];
 ZipInputStream zis = null;

 try{

	File folder = new File(outputFolder);
	if(!folder.exists()){
		folder.mkdir();
	}

	zis =
		new ZipInputStream(new FileInputStream(zipFile));
	ZipEntry ze = zis.getNextEntry();

	while(ze!=null){

	   String fileName = ze.getName();
           // Only the output folder itself is created here with mkdir. Missing parents of each
           // entry are created with mkdirs below, and a directory entry is made as a folder.
           File newFile = new File(outputFolder + File.separator + fileName);
           if (!isInsideDir(folder, newFile))
               throw new IOException("Entry is outside of the target directory: " + fileName);

           if (ze.isDirectory()) {
               newFile.mkdirs();
           } else {
               new File(newFile.getParent()).mkdirs();

               FileOutputStream fos = new FileOutputStream(newFile);
               try {
                   int len;
                   // Copying stops when read reports the end of the current entry.
                   while ((len = zis.read(buffer)) > 0) {
                       fos.write(buffer, 0, len);
                   }
               } finally {
                   fos.close();
               }
           }

			Log.d("Zip", "Completed: " + ze.getName());
			if (!newFile.exists()) Log.d("Zip", "Ops!!! File not exists!!!");
			
            ze = zis.getNextEntry();

    }

    zis.closeEntry();

	System.out.println("Done");

   }catch(IOException ex){
      ex.printStackTrace(); 
      return false;
   }finally{
      if (zis != null) {
         try {
            zis.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
   
   return true;
  }	
	
	/**
	 * Canonical paths resolve ".." segments and symbolic links before the comparison. The
	 * separator is appended so a sibling such as /data/out2 does not pass as inside /data/out, and
	 * the base folder itself also counts as inside.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}
	

}
