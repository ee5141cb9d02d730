/*
 * Serializable callback that folds launch arguments, extra classpath, main module and working
 * directory into one string.
 */
package net.quaverel.stem;

import java.io.File;
import java.io.Serializable;
import java.util.List;

@FunctionalInterface
public interface ArgsTransformer extends Serializable {
	String transform(
		List<String> jvmArgs,
		List<String> gameArgs,
		List<File> extraClasspath,
		String mainModule,
		File workDir
	);
}
