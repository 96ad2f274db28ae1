package eu.zaldevex.core;

/**
 * Replaces {@code new BufferedWriter(new FileWriter(file))} in a declaration with
 * {@code Files.newBufferedWriter(path, Charset.defaultCharset())}; the default charset is the one
 * FileWriter uses.
 */
public class AbstractBufferedWriterRule extends AbstractBufferedReaderRule {

	/**
	 * Replaces buffered writers.
	 */
	public AbstractBufferedWriterRule() {
		super("java.io.BufferedWriter", "java.io.FileWriter", "newBufferedWriter"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
