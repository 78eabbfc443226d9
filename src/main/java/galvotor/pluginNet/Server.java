/*
 * Describes a kind of server and launches numbered instances of it: start claims the lowest free
 * number in the definition's used list, copies the template into name-number under
 * Main.serverPath, runs the jar there and returns a new Server for that instance. On exit the
 * number is freed and, while restarts are on, Main is told.
 */
package galvotor.pluginNet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

public class Server {

    public String name, template, file;
    public int id, minCount;
    public ArrayList<Boolean> used = new ArrayList<>();
    public AtomicBoolean active = new AtomicBoolean();
    public Process process;
    public OutputStream outputStream;

    public Server(String name, String template, String file, int minCount) {
        this.name = name;
        this.template = template;
        this.file = file;
        this.minCount = minCount;
    }

    // Starts the lowest free instance number in its own copy of the template folder.
    public synchronized Server start() {
        if(!used.contains(false))
            used.add(false);
        Server s = new Server(name, template, file, minCount);
        // Example: used [true, false] gives 1; [true, true] had false appended above, giving 2.
        int n = id = s.id = used.indexOf(false);
        Path t = Paths.get(template), d = Paths.get(Main.serverPath, name + "-" + n);
        try(Stream<Path> files = Files.walk(t)) {
            for(Path p : (Iterable<Path>) files::iterator) {
                Path q = d.resolve(t.relativize(p).toString());
                // Walk gives each folder before its contents, so copying a folder creates it
                // empty; existing folders are skipped since replacing a non-empty one throws.
                if(!Files.isDirectory(q))
                    Files.copy(p, q, StandardCopyOption.REPLACE_EXISTING);
            }
            // Output goes to this console, while stdin stays piped for sending commands.
            s.process = new ProcessBuilder(Main.javaPath, "-jar", file).directory(d.toFile()).inheritIO()
                    .redirectInput(ProcessBuilder.Redirect.PIPE).start();
        } catch(IOException e) {
            throw new UncheckedIOException(e);
        }
        s.outputStream = s.process.getOutputStream();
        s.active.set(true);
        used.set(n, true);
        s.process.onExit().thenRun(() -> {
            synchronized(this) {
                // Runs on another thread, so it locks the definition just as start does.
                used.set(n, false);
            }
            s.active.set(false);
            // While onDisable walks runningServers by index, the list must not shrink under it.
            if(Main.doRestartServers)
                try {
                    Main.main.notifyServerKill();
                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
        });
        return s;
    }
}
