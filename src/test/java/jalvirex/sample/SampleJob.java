package jalvirex.sample;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;

import jalvirex.core.Job;

/**
 * The job the tests run: it appends its params to runs.txt in its work folder, then throws when
 * mode is fail and sleeps when mode is sleep. interrupt writes interrupted.txt.
 */
public class SampleJob extends Job {

	@Override
	public void execute(Map<String, String> params) throws Exception {
		write("runs.txt", params + "\n");
		if ("fail".equals(params.get("mode")))
			throw new Exception("failed on purpose");
		if ("sleep".equals(params.get("mode")))
			Thread.sleep(600 * 1000);
	}

	@Override
	public void interrupt(Map<String, String> params) {
		try {
			write("interrupted.txt", "interrupted");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void write(String fileName, String text) throws Exception {
		Files.write(Paths.get(fileName), text.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
