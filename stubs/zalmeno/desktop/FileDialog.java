/* Stand-in for the desktop framework's save dialog: prints its title and reads a path from standard input
 * (or from a supplier set by a test); an empty answer cancels. */
package zalmeno.desktop;

import java.io.File;
import java.util.function.Supplier;

public class FileDialog {

	private static volatile Supplier<String> answerSupplier;

	private final String title;
	private final String[] extensions;
	private String initialFileName;

	public FileDialog(View view, String title, String[] extensions) {
		this.title = title;
		this.extensions = extensions != null ? extensions.clone() : new String[0];
	}

	/** Where the answers come from: a supplier (e.g. a test's), or standard input when null. */
	public static void setAnswerSupplier(Supplier<String> supplier) {
		answerSupplier = supplier;
	}

	public void setInitialFileName(String name) {
		this.initialFileName = name;
	}

	/**
	 * Asks for the path: an empty answer (or end of input) cancels and gives null; an existing
	 * folder gives the initial file name inside it.
	 */
	public File showSaveDialog() {
		System.out.println("[save] " + title + " (" + String.join(", ", extensions) + ")"
				+ (initialFileName != null ? " [" + initialFileName + "]" : "") + " - enter a path, empty line cancels:");
		Supplier<String> supplier = answerSupplier;
		String answer = supplier != null ? supplier.get() : View.readConsoleLine();
		if (answer == null || answer.trim().isEmpty()) {
			return null;
		}
		File file = new File(answer.trim());
		if (file.isDirectory() && initialFileName != null) {
			file = new File(file, initialFileName);
		}
		return file;
	}
}
