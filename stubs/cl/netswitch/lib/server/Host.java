/*
 * Stand-in for the cl.netswitch.lib middleware, which no registry serves: only what imserver
 * calls (see README).
 */
package cl.netswitch.lib.server;

import cl.netswitch.lib.layout.LayoutMessage;
import cl.netswitch.lib.message.Message;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The host of one channel: java -jar imserver.jar CHANNEL-CLASS [SETTINGS-FILE] < requests.
 * A request is a line "SERVICE [LAYOUT]", then one line "FIELD=value" (or "FIELD[row]=value")
 * per field, ended by an empty line. Lines starting with '#' are skipped. Every reply, error
 * reply and multicast is printed when sent: a line "reply SERVICE [LAYOUT]", "error SERVICE" or
 * "multicast TARGET [LAYOUT]", the text, and an empty line.
 */
public final class Host {
    private final Properties settings;
    private final PrintStream out;
    private ServerChannel channel;

    public Host(Properties settings, PrintStream out) {
        this.settings = settings;
        this.out = out;
    }

    ServerChannel channel() {
        return channel;
    }

    public synchronized ServerChannel start(String channelClass) throws Exception {
        channel = (ServerChannel) Class.forName(channelClass).getDeclaredConstructor().newInstance();
        channel.attach(this, settings);
        channel.handleInitialize();
        return channel;
    }

    public synchronized void request(String serviceName, String layoutName, String text) {
        RequestEvent event = new RequestEvent(this, serviceName, new Message(layoutName, text));
        RequestListener listener = channel.getRequestListener(serviceName);
        try {
            if (listener == null) {
                event.sendErrorReply("Unknown service [" + serviceName + "]");
            } else {
                listener.handleRequest(event);
            }
        } catch (Exception e) {
            event.sendErrorReply(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    synchronized void timer() {
        try {
            channel.handleTimer();
        } catch (Exception e) {
            channel.severe(e, "Timer failed");
        }
    }

    public synchronized void stop(String message) throws Exception {
        channel.stopTimer();
        channel.handleStop(message);
    }

    synchronized void print(String header, Serializable message) {
        String text = String.valueOf(message);
        if (message instanceof LayoutMessage) {
            header += " " + ((LayoutMessage) message).getLayout().getName();
            text = ((LayoutMessage) message).getText();
        }
        out.println(header);
        if (!text.isEmpty()) {
            out.println(text.endsWith("\n") ? text.substring(0, text.length() - 1) : text);
        }
        out.println();
        out.flush();
    }

    /** Hands on every request read until the end of input. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] head = line.trim().split("\\s+");
            StringBuilder text = new StringBuilder();
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                if (!line.startsWith("#")) {
                    text.append(line).append('\n');
                }
            }
            request(head[0], head.length > 1 ? head[1] : null, text.toString());
        }
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args.length > 1 ? args[1] : "imserver.properties"))) {
            settings.load(reader);
        }
        Host host = new Host(settings, new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        host.start(args[0]);
        host.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        host.stop("End of input");
    }
}
