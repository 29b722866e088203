// Stand-in for a plugin's logger: each record prints as "[LEVEL] [Plugin] message" on the server's output.
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

final class StandInLogger extends Logger {
    StandInLogger(String pluginName, StandInServer server) {
        super(pluginName, null);
        // Records never reach a parent logger, whereas Bukkit's PluginLogger tags them with the
        // plugin name and passes them on to the server's logger.
        setUseParentHandlers(false);
        addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = record.getMessage();
                if (record.getParameters() != null && record.getParameters().length > 0) {
                    message = java.text.MessageFormat.format(message, record.getParameters());
                }
                StringBuilder line = new StringBuilder("[" + record.getLevel().getName() + "] [" + pluginName + "] " + message);
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                server.print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }
}
