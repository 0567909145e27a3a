package zalmeno.crypto.gui.utils.files;

import com.sun.jna.Platform;

import zalmeno.crypto.gui.utils.ShellOpenEnum;
import zalmeno.crypto.gui.utils.swt.ImageHandler;

import it.actalis.ellips.capi.datahandlers.inputs.InputHandler;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class FileSystemUtils {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Metodo che effettua un test di scrittura su una directory, restituisce true
	 * se la directory è scrivibile, false altrimenti
	 *
	 * @param dir
	 * @return
	 */
	public static boolean testWritableDir(File dir) {
		boolean hasAccess = false;

		// A missing path or a plain file returns false without touching the disk.
		if(!dir.isDirectory())
			return hasAccess;

		try {
			File dummyFile = new File(dir.getAbsolutePath()+File.separator+"Dummy_test_filedjsjfkdskk.fff");
			// createNewFile returns false if a file with this name already exists, so that case
			// also reports not writable.
			hasAccess = dummyFile.createNewFile();
			Files.deleteIfExists(dummyFile.toPath());
		}catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return hasAccess;
	}

	/**
	 * Controlla che i files presenti all'interno dell'array siano all'interno della stessa cartella
	 * @param filesList: array di File
	 * @return true se tutti i files appartengono alla stessa cartella, altrimenti false
	 */
	public static boolean areFilesInSameFolder(List<? extends File> filesList) {
		// An empty or single-element list counts as one folder.
		if ( filesList.size() <= 1)
			return true;

		String check = filesList.get(0).getParent();
		for (File f : filesList) {
			// Parents are compared as path strings, so the same folder reached through differently
			// written paths counts as different.
			if (!check.equals(f.getParent()))
				return false;
		}

		return true;
	}

	/**
	 * Metodo che apre la cartella sul filesystem
	 *
	 * @param folder
	 */
	public static void openFolder(File folder) {
		if (!folder.exists()) {
			logger.error("Folder " + folder.getAbsolutePath() + " does not exist");
			return;
		}

		try {

			// On Linux the folder is opened by an external command that is not waited for; other
			// platforms go through java.awt.Desktop.
			if (Platform.isLinux()) {
				logger.debug("Exec nautilus {}", folder.getAbsolutePath());
				Runtime.getRuntime().exec(new String[] { ShellOpenEnum.XDGOPEN.getCommand(), folder.getAbsolutePath() });
			}
			else if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().open(folder);
			}
			else {
				logger.error("Desktop not supported");
			}

		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Serve a rinominare un file durante una operazione di onsealing, cifratura o firma di un file
	 * appende al file originario un numero incrementale tra [periodo tra] le parentesi; restituisce il file rinominato come parametro di ritorno.
	 *
	 * @param directory: directory dove trovare il file da rinominare
	 * @param fileName : nome del file che si vuole rinominare
	 * @param suffix: consiste nell'estensione che si vuole aggiungere al nome del file
	 * @return il file rinominato
	 * @throws IOException: nel caso non sia possibile ottenere il path del file
	 */
	public static File renameFilesWithSameName(File directory, String fileName, String suffix) throws IOException {
		// The counter goes before the first dot of the name. For example, if "doc.pdf.p7m" exists,
		// "doc(1).pdf.p7m" is tried, then "doc(2).pdf.p7m", and so on.
		File renamedFile = new File(directory + File.separator + fileName + suffix);

		int i = 1;
		while(renamedFile.exists()) {
            File tempFile = new File(renamedFile.getParentFile().getCanonicalPath() + File.separator +
                    renamedFile.getName().substring(0, renamedFile.getName().indexOf(".")) + "(" + i + ")" +
                    renamedFile.getName().substring(renamedFile.getName().indexOf(".")));
            // Once a free name is assigned, renamedFile no longer exists and the loop ends.
            if (!tempFile.exists())
            	renamedFile = tempFile;
            i++;
        }
		return renamedFile;
	}

	/**
	 * This method is called recursively
	 * it searches for all files in all sub folders and returns them in the result ArrayList
	 * @param result
	 * @param folder
	 */
	public static void listFilesForFolderSubfolder(List<File> result, File folder) {
		// listFiles returns null for a non-directory or on an I/O error; nothing is added then.
		File [] filesAndFolders = folder.listFiles();
		if(filesAndFolders == null)
			return;
		for(File f : filesAndFolders) {
			// Symbolic links are never followed, so linked directories cannot cause repeated or
			// endless recursion.
			if (Files.isSymbolicLink(f.toPath()))
				continue;

			// The extension comparison is case-sensitive: only lowercase "lnk" is skipped.
			if (FilenameUtils.getExtension(f.getName()).equals("lnk"))
				continue;

			if(f.isDirectory()) {
				listFilesForFolderSubfolder(result, f);
			}
			else {
				// Appends to the caller's list without clearing it. Directories themselves are
				// never added, only their files.
				result.add(f);
			}
		}
	}

	/**
	 * This method returns all the files and folders from a list of strings
	 * @param args
	 * @return
	 */
	public static List<File> getFilesFromPath(String[] args) {
		// Symbolic links and paths that are neither a directory nor a file are dropped silently.
		// Duplicates are kept.
		List<File> files = new ArrayList<File>();
		for(String path : args) {
			File file = new File(path);
			if (Files.isSymbolicLink(file.toPath()))
				continue;
			if (file.isDirectory()) {
				listFilesForFolderSubfolder(files, file);
			}else if (file.isFile()) {
				files.add(file);
			}
		}
		return files;
	}

	/**
	 * This methods returns true if the file to open has a safe extension
	 * @param file: InputHandler to open
	 * @param fileExtension: extension of the file, if not provided then we try to retrieve it 
	 */
	public static boolean isFileSafeToOpen(InputHandler file, String fileExtension) {
		String fileExt = fileExtension;
		
		// Only an empty extension triggers detection from the content.
		if (fileExt.equals(""))
			fileExt = ImageHandler.retrieveFileType(file);
		
		// Case-insensitive match against the allowed list; anything unmatched returns false.
		for (String safeExt : zalmeno.crypto.gui.utils.Constants.SECURE_TO_OPEN_EXT)
			if (fileExt.equalsIgnoreCase(safeExt))
				return true;
		
		return false;
	}
}
