import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

// Gold treebank as read from a file, one entry per sentence in each vector
public class TRawSnfData {
	public Vector<String> info = new Vector<String>();
	public Vector<String> texts = new Vector<String>();
	public Vector<String> roots = new Vector<String>();
	public Vector<Vector<String>> trees = new Vector<Vector<String>>();

	/**
	 * Blocks apart by a blank line: the sentence's name, its words, "root N", then the node lines
	 * that TSentence reads.
	 */
	public TRawSnfData(String fn) {
		try { 
			BufferedReader ins = new BufferedReader(new FileReader(fn));
			System.err.println("Open Treebank : "+fn);
			String line = ins.readLine();
			while (line != null) {
				// Blank lines between blocks, and any before the first block, are skipped.
				if (line.trim().length() == 0) {
					line = ins.readLine();
					continue;
				}
				info.add(line.trim());
				texts.add(ins.readLine().trim());
				// Keeps the second space-separated field, so "root 2" gives "2".
				roots.add(ins.readLine().trim().split(" ")[1]);
				Vector<String> tree = new Vector<String>();
				line = ins.readLine();
				// Stops at a blank line or end of file, leaving line at the next block or null.
				while (line != null && line.trim().length() > 0) {
					tree.add(line);
					line = ins.readLine();
				}
				trees.add(tree);
			}
			ins.close();
		} catch(FileNotFoundException ex) {
			System.err.println(ex.toString());
		} catch(IOException ex) {
			System.err.println(ex.toString());
		} 
	}
}
