package testsupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** The settings of a log-processing task (as its config TARGET gives them) reading dir/target/PREFIX*.log. */
public final class LogTask {

	private LogTask() {
	}

	public static Properties config(Path dir, String parser, String filter, String updator, String prefix) throws Exception {
		Properties p = new Properties();
		p.setProperty("parser.class", parser);
		p.setProperty("filter.class", filter);
		p.setProperty("updator.class", updator);
		for (String side : new String[] { "target", "update" }) {
			p.setProperty(side + ".naming.rule", "moon.logprocess.module.LogFileNamingRule");
			p.setProperty(side + ".name.patch", "moon.logprocess.module.LogFileNamePatch");
			p.setProperty(side + ".name.filter", "moon.logprocess.module.LogFileFilterPps");
			p.setProperty(side + ".file.suffix", ".log");
			p.setProperty(side + ".log.dir", Files.createDirectories(dir.resolve(side)).toString());
		}
		p.setProperty("target.file.prefix", prefix);
		p.setProperty("update.file.prefix", "back_");
		p.setProperty("mass.summary", "moon.logprocess.updator.MassMissSummary");
		p.setProperty("check.summary.dir", dir.toString());
		return p;
	}
}
