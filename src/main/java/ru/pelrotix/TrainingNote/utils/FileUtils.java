package ru.pelrotix.TrainingNote.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Class for work with files
 */
public final class FileUtils {
	
	/**
	 * Is sdCard enabled
	 */
	public static boolean sdCardEnabled() {
		// Only MEDIA_MOUNTED counts, so a card mounted read-only gives false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}
	
	/**
	 * Get full path to external storage. If sdCard not enable return null
	 */
	public static String getExternalStorageDirectory() {
		return sdCardEnabled() ? Environment.getExternalStorageDirectory().toString() : null;
	}
	
	/**
	 * Create directory
	 * @return true if was created
	 */
	public static boolean createDir(final String pFolderPath) {
		File folder = new File(pFolderPath);
		// An existing path yields true even if it is a regular file and not a directory.
		if (false == folder.exists()) {
			return folder.mkdirs();
		}				
		return true;	
	}
	
	/**
	 * Create file
	 * @return true if was created 
	 */
	public static boolean createFile(final String pFilePath) {
		boolean result = true;
		File file = new File(pFilePath);
		// An existing file yields true, so true means the file is present, not that this call
		// created it.
		if (!file.exists()) {
			try {
				result =  file.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Rename file or folder without replacement
	 */
	public static boolean rename(String oldname, String newname) {
		File file = new File(oldname);
		File file2 = new File(newname);
		// Both paths are checked first so an existing target is never overwritten; a missing
		// source gives false.
		if (!file2.exists() && file.exists()) {
			return file.renameTo(file2);
		}
		else {			
			return false;
		}
	}
	
	/**
	 * Rename file or folder without replacement
	 */
	public static boolean rename(File oldFile, File newFile) {
		if (newFile.exists()) {
			// if file exists don't rename
			return false;
		} else {
			return oldFile.renameTo(newFile);
		}
	}
	
	/**
	 * Copy file or directory<br>
	 * Use method "createDir" 
	 */
	public static boolean copy(final String from, final String to) {			
		File fFrom = new File(from);
		File fTo = new File(to);		
		// Directories are copied by recursing per entry. The first failing entry stops the copy
		// and returns false, and entries already copied stay in place.
		if (fFrom.isDirectory()) {			
			createDir(to);
			String[] FilesList = fFrom.list();
			for(int i=0;i<FilesList.length;i++) {
				if(!copy(fFrom.getPath() + "/" + FilesList[i], fTo.getPath() + "/" + FilesList[i])) {
					return false;
				}
			}	
			return true;	
		} 
		else if (fFrom.isFile()) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fFrom);				
				// FileOutputStream truncates an existing target file before writing.
				out = new FileOutputStream(fTo);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				return true;
			}			
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}						
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}			
		}
		// A source that is neither a file nor a directory, including a missing path, is not copied.
		return false;
	}
	
	/**
	 * Copy file or directory<br>
	 * Destination path must be full 
	 */
	public static boolean copy(File fFrom, File fTo) {
		if (fFrom.isDirectory()) {			
			createDir(fTo.getAbsolutePath());
			String[] FilesList = fFrom.list();
			for(int i=0;i<FilesList.length;i++) {
				if(!copy(fFrom.getAbsolutePath() + "/" + FilesList[i], fTo.getAbsolutePath() + "/" + FilesList[i])) {
					return false;
				}
			}	
			return true;	
		} 
		else if (fFrom.isFile()) {						
			try {
				InputStream in = new FileInputStream(fFrom);
				// The stream overload closes in, so it is not closed here.
				return copy(in, fTo);
			}							
			catch (Exception e) {
				e.printStackTrace();				
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Copy file to file from stream<br>
	 * STREAM IG CLOSED IN THE END!!!
	 */
	public static boolean copy(InputStream in, File fTo) {
		// in is closed in every case, including when reading or writing fails, so the caller must
		// not use the stream afterwards.
		OutputStream out = null;		
		try {
			out = new FileOutputStream(fTo);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		}			
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}						
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}								
	}
	
	/**
	 * Copy in to directory
	 */
	public static boolean copyToDir(String from, String toDir) {			
		File fFrom = new File(from);
		// The target directory is created before the source is inspected, so it exists even when
		// the source is missing.
		createDir(toDir);
		if (fFrom.isDirectory()) {			
			String[] FilesList = fFrom.list();
			for(int i=0;i<FilesList.length;i++) {
				if(!copy(from + "/" + FilesList[i], toDir + "/" + FilesList[i])) {
					return false;
				}
			}	
			return true;	
		} 
		else if (fFrom.isFile()) {
			// A single file keeps its name inside toDir. Directory entries land directly in toDir,
			// not in a subfolder named after the source.
			File fTo = new File(toDir + "/" + fFrom.getName());
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(fFrom);				
				out = new FileOutputStream(fTo);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}			
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}						
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}			
		}
		return true;
	}
	
	/** 
	 * Delete file or folder 
	 */
	public static boolean delete(String path) {
		return delete(new File(path));
	}
	
	/** 
	 * Delete file or folder 
	 */
	public static boolean delete(File file) {
		if (file.exists()) {
			boolean result;
			if (!file.isDirectory()) {
				result = file.delete(); 
			}
			else {				
				// Directories are removed by a separate rm -r process, awaited so that the path can
				// be used again at once; only its success exit code counts as deleted.
				String[] deleteCmd = {"rm", "-r", file.getAbsolutePath()};
				Runtime runtime = Runtime.getRuntime();
				try {
					result = runtime.exec(deleteCmd).waitFor() == 0;
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					result = false;
				}				
			}
			return result;
		} else {
			// A missing path counts as deleted.
			return true;
		}
	}
	
	/**
	 * Delete file or folder with all its content
	 */
	public static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/**
	 * Move folder so that it becomes dst (copy and delete where it can't be renamed)
	 * @param replace replace an existing dst, else the move fails
	 * @return true if was moved
	 */
	public static boolean moveDirectory(File src, File dst, boolean replace) {
		if (dst.exists()) {
			if (!replace) {
				return false;
			}
			deleteRecursive(dst);
		}
		dst.getParentFile().mkdirs();
		if (src.renameTo(dst)) {
			return true;
		}
		if (!copy(src, dst)) {
			deleteRecursive(dst);
			return false;
		}
		deleteRecursive(src);
		return true;
	}

	/**
	 * Get extension with dot
	 * @param pFileName file name from which need to get extension
	 * @return extension if exists, else empty string
	 */
	public static String getFileExtension(String pFileName) {
		String extension = "";
		// The dot must come after the last separator of either kind. "dir.v2/file" gives "",
		// "a/b.tar.gz" gives ".gz", and a name without a dot gives "".
		int i = pFileName.lastIndexOf('.');
		int p = Math.max(pFileName.lastIndexOf('/'), pFileName.lastIndexOf('\\'));
		if (i > p) {
            extension = pFileName.substring(i);
		}		
		return extension;
	}
	
	/**
	 * Retrive all files list from directory
	 * @param directory The directory scan.
	 * @param filter A file filter.
	 * @param recurse directory recursion. -1 for infinite recursion.
	 * @return The list of files in directory. 
	 */
	public static ArrayList<File> getFilesList(String directory, FilenameFilter filter, int recurse) {
		FilenameFilter[] filters = new FilenameFilter[1];		
		if (filter != null) {
			filters[0] = filter;
		} else {
			// The default filter keeps only visible regular files and skips the .nomedia marker
			// written by ImageUtils.setNoMedia.
			filters[0] = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file =  new File(dir, filename);
					return file.isFile() &&  !file.isHidden() && ! ".nomedia".equals(filename);							
				}
			};
		}		
		return getFilesList(new File(directory), filters, recurse);				
	}
	
	/**
	 * Retrive all files list from directory
	 * @param directory The directory scan.
	 * @param recurse directory recursion. -1 for infinite recursion.
	 * @return The list of files in directory. 
	 */
	public static ArrayList<File> getFilesList(File directory, int recurse) {
		FilenameFilter[] filters = new FilenameFilter[] {
			new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File file =  new File(dir, filename);
					return file.isFile() &&  !file.isHidden() && ! ".nomedia".equals(filename);							
				}
			}
		};
		
		return getFilesList(directory, filters, recurse);				
	}
	
	/**
	 * Retrive all files list from directory
	 * @param directory The directory scan.
	 * @param filters File filters.
	 * @param recurse directory recursion. -1 for infinite recursion.
	 * @return The list of files in directory. 
	 */
	public static ArrayList<File> getFilesList(File directory, FilenameFilter[] filters, int recurse) {
		ArrayList<File> files = new ArrayList<File>();
		// listFiles returns null for a non-directory or unreadable path, which gives an empty
		// list.
		File[] entries = directory.listFiles();
		if (null != entries) {
			for (File entry : entries) {
				// An entry is added once, as soon as any filter accepts it.
				for (FilenameFilter filefilter : filters) {
					if ((null == filters) || filefilter.accept(directory, entry.getName())) {
						files.add(entry);
						break;
					}
				}
				// recurse is lowered for the nested call and restored after it, so all siblings
				// see the same depth. With 1, subdirectories one level down are listed too. At -1
				// or less plain files are also visited, but their listFiles is null, so they add
				// nothing.
				if ((recurse <= -1) || (recurse > 0 && entry.isDirectory())) {
					--recurse;
					files.addAll(getFilesList(entry, filters, recurse));
					recurse++;
				}
			}
		}		
		return files;		
	}
}
