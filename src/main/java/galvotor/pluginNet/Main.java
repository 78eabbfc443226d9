/*
 * Runs a Bukkit plugin that keeps a pool of external server processes described under the
 * "servers" config section. onEnable reads the config, builds one Server entry per key and calls
 * reloadCounts to start instances until each entry reaches its minimum count. Started instances go
 * into runningServers; notifyServerKill drops inactive ones and tops the pool up again. Stopping
 * either writes "stop" to a process's input or destroys it, and the static doRestartServers flag
 * stops both restarts and repeated shutdowns once onDisable has begun.
 */
package galvotor.pluginNet;

import de.galvotor.io.StreamWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import galvotor.tools.Tools2;

public class Main extends JavaPlugin {
    
    public static String serverPath;
    public static Main main;
    /**
     * Configured server entries, one per key under "servers"; start() is called on these to create
     * running instances.
     */
    public static ArrayList<Server> servers = new ArrayList<>();
    /**
     * Instances returned by start(); entries stay here until notifyServerKill finds them inactive.
     */
    public static ArrayList<Server> runningServers = new ArrayList<>();
    public static String javaPath;
    /**
     * Cleared once by onDisable, after which reloadCounts starts nothing and a second onDisable
     * returns at once.
     */
    public static boolean doRestartServers = true;
    
    public void onEnable() {
        main = this;
        getLogger().info("Setting up PluginNet");
        serverPath = getConfig().getString("server_settings.dir");
        // The directory is wiped before mkdirs below recreates it empty.
        if(getConfig().getBoolean("server_settings.reset_old"))
            Tools2.deleteDir(new File(serverPath));
        try {
            // The bundled defaults are written out only when no config file exists yet, so an
            // edited file is never overwritten.
            if(!Files.exists(Paths.get("plugins/PluginNet/config.yml")))
                ((YamlConfiguration) getConfig().getDefaults()).save("plugins/PluginNet/config.yml");
        } catch(IOException e) {
            e.printStackTrace();
        }
        new File(serverPath).mkdirs();
        // On "windows" the configured path is used as is; otherwise "/bin/java" is appended, so
        // "/opt/jdk" becomes "/opt/jdk/bin/java".
        javaPath = getConfig().getString("server_settings.java_path") +
                   (getConfig().getString("server_settings.os").equals("windows") ? "" : "/bin/java")
        ;
        // getKeys(false) yields only the direct children of "servers", so each key becomes exactly
        // one Server entry.
        for(String s: ((MemorySection) getConfig().get("servers")).getKeys(false))
            servers.add(
                    new Server(
                            s,
                            getConfig().getString("servers." + s + ".template"),
                            getConfig().getString("servers." + s + ".file"),
                            getConfig().getInt("servers." + s + ".min_count")
                    )
            );
        try {
            reloadCounts();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
        getLogger().info("Done!");
    }
    
    public void onDisable() {
        if(!doRestartServers)
            return;
        getLogger().info("Shutting down PluginNet");
        // Cleared before the instances are stopped, so kills reported through notifyServerKill
        // during shutdown do not start replacements.
        doRestartServers = false;
        for(int i = 0; i < runningServers.size(); i++) {
            Server s = runningServers.get(i);
            stopServer(s.name, s.id);
        }
        if(getConfig().getBoolean("server_settings.reset_old"))
            Tools2.deleteDir(new File(serverPath = getConfig().getString("server_settings.dir")));
        getLogger().info("Done!");
    }
    
    public void notifyServerKill() throws InterruptedException {
        for(int i = 0; i < runningServers.size(); i++) {
            Server s = runningServers.get(i);
            if(!s.active.get()) {
                // The i-- below keeps the index on the element that shifted into the removed slot,
                // so no entry is skipped.
                runningServers.remove(s);
                i--;
            }
        }
        reloadCounts();
    }
    
    /**
     * Synchronized so that concurrent kill notifications cannot start the same shortfall twice.
     */
    public synchronized void reloadCounts() throws InterruptedException {
        if(!doRestartServers)
            return;
        for(Server s: servers) {
            int i = 0;
            // Counts the true flags in used as the instances already occupied for this entry.
            for(boolean b : s.used) {
                if(b)
                    i++;
            }
            // Starts minCount minus that count: with min_count 3 and one flag set, two instances
            // start; if the count already reaches minCount, none start.
            for(int j = 0; j < s.minCount - i; j++) {
                runningServers.add(s.start());
                // Waits one second between starts, which also holds the lock for that time.
                Thread.sleep(1000);
            }
        }
    }
    
    public void startServer(String name) {
        for(int i = 0; i < servers.size(); i++) {
            Server s1 = servers.get(i);
            if(s1.name.equals(name)) {
                runningServers.add(s1.start());
            }
        }
    }
    
    public void stopServer(String name, int id) {
        for(int j = 0; j < runningServers.size(); j++) {
            Server s1 = runningServers.get(j);
            if(s1.name.equals(name) && s1.id == id) {
                try {
                    // Asks the process to shut down through its input; the loop below then blocks
                    // the caller, polling every 100 ms until the instance reports inactive.
                    new StreamWriter(s1.outputStream).writeChars("stop\n".toCharArray());
                } catch(IOException e) {
                    e.printStackTrace();
                }
                System.out.println("Stopping PluginNet Server \"" + s1.name + "\" " + s1.id);
                while(s1.active.get()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("Stopped PluginNet Server \"" + s1.name + "\" " + s1.id);
            }
        }
    }
    
    public void forceStopServer(String name, int id) {
        for(int j = 0; j < runningServers.size(); j++) {
            Server s1 = runningServers.get(j);
            if(s1.name.equals(name) && s1.id == id) {
                // Kills the process instead of asking it to stop, but still blocks until active
                // turns false.
                s1.process.destroyForcibly();
                System.out.println("Stopping PluginNet Server \"" + s1.name + "\" " + s1.id);
                while(s1.active.get()) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                System.out.println("Stopped PluginNet Server \"" + s1.name + "\" " + s1.id);
            }
        }
    }
    
    /**
     * args[0] is the entry name and args[1] the numeric id. Missing arguments or a non-numeric id
     * throw, and the empty catch below turns that into a false return.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        try {
            if(label.equalsIgnoreCase("stopserver"))
                for(int i = 0; i < runningServers.size(); i++) {
                    Server s1 = runningServers.get(i);
                    if(s1.name.equals(args[0]) && s1.id == Integer.parseInt(args[1])) {
                        // Unlike stopServer, this sends "stop" and returns at once without waiting
                        // for the process to exit.
                        new StreamWriter(s1.outputStream).writeChars("stop\n".toCharArray());
                        sender.sendMessage("Stopping PluginNet Server \"" + s1.name + "\" " + s1.id);
                        System.out.println("Stopping PluginNet Server \"" + s1.name + "\" " + s1.id);
                        return true;
                    }
                }
            if(label.equalsIgnoreCase("forcestopserver"))
                    for(int i = 0; i < runningServers.size(); i++) {
                        Server s1 = runningServers.get(i);
                        if(s1.name.equals(args[0]) && s1.id == Integer.parseInt(args[1])) {
                            s1.process.destroyForcibly();
                            sender.sendMessage("Stopping PluginNet Server \"" + s1.name + "\" " + s1.id);
                            System.out.println("Stopping PluginNet Server \"" + s1.name + "\" " + s1.id);
                            return true;
                        }
                    }
            if(label.equalsIgnoreCase("startserver"))
                for(int i = 0; i < servers.size(); i++) {
                    Server s1 = servers.get(i);
                    if(s1.name.equals(args[0])) {
                        // Only the first entry with this name is started, and the reply reports
                        // that entry's id.
                        runningServers.add(s1.start());
                        sender.sendMessage("Starting PluginNet Server \"" + s1.name + "\" " + s1.id);
                        return true;
                    }
                }
            if(label.equalsIgnoreCase("stopplugin")) {
                // Runs the same shutdown as disabling the plugin; a later real disable then
                // returns early because doRestartServers is already false.
                onDisable();
                return true;
            }
        } catch(IOException e) {
            e.printStackTrace();
        } catch(Exception e) {}
        return false;
    }
    
}
